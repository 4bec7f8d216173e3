/*
 * Splits a flat list of menu entries into pages of up to ten, building each page as a grid on
 * demand. Each grid's cells are bound by MenuItemAdapter and report taps to the shared listener.
 * The pager calls instantiateItem to build and attach a page view, isViewFromObject to match that
 * view to its page, and destroyItem to detach it. gridWidth sets the vertical spacing of every
 * page's grid.
 */
package chat.menu;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnerio.facepro.R;

import java.util.ArrayList;
import java.util.List;

public class MenuPagerAdapter extends PagerAdapter {
	
	MenuItemAdapter.ChatEventListener listener;
    Activity activity;
    private List items;
    int gridWidth;
    
    public MenuPagerAdapter(Activity activity, List items, int gridWidth, MenuItemAdapter.ChatEventListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gridWidth = gridWidth;
        this.items = items;
    }

    /** Menu entry with a label, an icon resource, a badge count and an enabled state
     */
    public static class MenuItem {
        public String label;
        public int iconRes;
        public int badgeCount;
        /**
         * New entries start enabled; MenuItemAdapter ignores taps on entries whose flag is false.
         */
        public boolean enabled = true;

        public MenuItem(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }
        
        public void setBadgeCount(int count) {
        	this.badgeCount = count;
        }
        
        public MenuItem(String label, int iconRes, int badgeCount) {
        	this(label, iconRes);
        	this.setBadgeCount(badgeCount);
        }
    }
    
    @Override
	public void destroyItem(View container, int position, Object object) {
    	((ViewPager)container).removeView((View)object);
    }
    
    @Override
	public int getCount() {
    	// Pages needed at ten entries each, rounded up: 23 entries give ceil(2.3) = 3 pages, and
    	// an empty list gives 0.
    	return (int) Math.ceil(items.size()/10.0);
    }
    
    @Override
    public Object instantiateItem(View container, int position) {
        View view = activity.getLayoutInflater().inflate(R.layout.screen_chat_menubar_grid, null);
        List pageItems = new ArrayList();
        // A page holds entries from position*10 up to but not including position*10+10, clipped at
        // the list end; with 23 entries, page 2 holds indices 20 to 22.
        int a = position * 10;
		for(int k=a; k<a+10 && k<items.size(); k++)
			pageItems.add(items.get(k));
        GridView gv = (GridView) view.findViewById(R.id.emoticons_grid);
        // 52 dp converted to pixels and rounded; at density 2.0 this is 104 px.
        int itemSizePixel = (int) ((52 * activity.getResources().getDisplayMetrics().density) + 0.5f);
        // Width left after two cells is split into three gaps for vertical spacing: with gridWidth
        // 300 and 104 px cells, (300-208)/3 = 30. If two cells do not fit, the layout's own
        // spacing stays.
        if((gridWidth-2*itemSizePixel)>0)
        	gv.setVerticalSpacing((gridWidth-2*itemSizePixel) / 3);
        gv.setAdapter(new MenuItemAdapter(activity.getApplicationContext(), pageItems, position, listener));
        ((ViewPager)container).addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page view itself is the object returned by instantiateItem, so an identity check
        // matches a view to its page.
        return view == o;
    }

   }
