/*
 * Binds a list of menu entries to grid cells, with each cell showing its entry's icon and label. A
 * tap hands the entry to the listener only if the entry is enabled. getView reuses a recycled cell
 * when one is given and attaches a new click handler on every call, so the handler always refers
 * to the entry now shown in that cell.
 */
package chat.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.menu.MenuPagerAdapter.MenuItem;

import com.pelnerio.facepro.R;

import java.util.List;

public class MenuItemAdapter extends BaseAdapter {
	
    LayoutInflater inflater;
    ChatEventListener listener;
    private int pageIndex;

	public static interface ChatEventListener {
		void onItemSelected(MenuItem item);
	}

    /**
     * Raw list: getItem casts each element to MenuItem, so every element must be a MenuItem or
     * binding that cell throws ClassCastException.
     */
    private List items;
    public MenuItemAdapter(Context context, List items, int pageIndex, ChatEventListener listener) {
        this.inflater = LayoutInflater.from(context);
	    this.pageIndex = pageIndex;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public MenuItem getItem(int i) {
        return (MenuItem) items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The position doubles as the id, so ids are unique only within this adapter's own list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Only freshly inflated cells are made clickable; recycled cells keep the setting from
        // when they were created.
        if (view == null) {
            view = inflater.inflate(R.layout.screen_chat_menubar_item, null);
	        view.setClickable(true);
        }

        // set the icon and the title
        final MenuItem item = getItem(position);
        ((ImageView) view.findViewById(com.pelnerio.facepro.R.id.icon)).setImageResource(item.iconRes);
	    ((TextView) view.findViewById(com.pelnerio.facepro.R.id.title)).setText(item.label);

        // on item click, send enabled items to the listener
        view.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		        // The enabled flag is read at tap time, not bind time, so changing it on a shown
		        // entry takes effect without rebinding the cell.
		        if(!item.enabled)
			        return;
		        listener.onItemSelected(item);
	        }
        });
        return view;
    }
}
