/*
 * Feeds a ListView with two-line rows and highlights one chosen row. Rows come from the
 * primaryItems/secondaryItems lists when primaryItems is set, and otherwise from the
 * primaryLines/secondaryLines arrays. getCount and ViewHolder.bind both pick the source by that
 * same null check, so each pair of setters should be given matching lengths. getView reuses rows
 * through a ViewHolder kept in the view tag. bind marks the row at selectedIndex with the icon and
 * the main colour. setSelectedIndex only stores the index, so callers refresh the list themselves.
 */
package com.pelnerio.norlevan.screen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.pelnerio.facepro.R;

import java.util.List;

public class DualLineListAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    private String[] primaryLines;
    private String[] secondaryLines;
    private List primaryItems;
    private List secondaryItems;

    public DualLineListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setPrimaryLines(String[] primaryLines) {
        this.primaryLines = primaryLines;
    }

    public void setSecondaryItems(List secondaryItems) {
        this.secondaryItems = secondaryItems;
    }

    /**
     * primaryItems wins when set: its size is the count even if the arrays are also filled.
     */
    public int getCount() {
        return (primaryItems != null) ? primaryItems.size() : primaryLines.length;
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    public void setSecondaryLines(String[] secondaryLines) {
        this.secondaryLines = secondaryLines;
    }

    public void setPrimaryItems(List primaryItems) {
        this.primaryItems = primaryItems;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null rowView means there is no recycled row, so one is inflated and given a holder;
        // later reuse skips the findViewById lookups.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.dialog_item_2_lines, parent, false);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Binding on every call overwrites the icon, text and colours left over from the recycled
        // row's earlier position.
        viewHolder.bind(position, position == selectedIndex);
        return rowView;
    }

    private class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView iconView;
        public int textColor;

        public ViewHolder(View view) {
            iconView = view.findViewById(android.R.id.icon);
            titleView = view.findViewById(android.R.id.text1);
            subtitleView = view.findViewById(android.R.id.text2);

            // Resolved once per holder against the current theme and used to reset rows that are
            // not selected.
            textColor = ResourcesCompat.getColor(context.getResources(), R.color.daynight_text_color, context.getTheme());
        }

        public void bind(final int position, boolean isSelected) {

            // INVISIBLE rather than GONE keeps the icon's space, so the text lines up on selected
            // and unselected rows alike.
            iconView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

            // This uses the same test as getCount; for example, with three primaryItems, positions
            // 0 to 2 read the lists, and secondaryItems needs at least three entries. List
            // elements are cast to CharSequence.
            if (primaryItems == null) {
                titleView.setText(primaryLines[position]);
                subtitleView.setText(secondaryLines[position]);
            } else {
                titleView.setText((CharSequence) primaryItems.get(position));
                subtitleView.setText((CharSequence) secondaryItems.get(position));
            }

            if (isSelected) {
                titleView.setTextColor(context.getResources().getColor(R.color.app_main_color));
                subtitleView.setTextColor(context.getResources().getColor(R.color.app_main_color));
            } else {
                titleView.setTextColor(textColor);
                subtitleView.setTextColor(textColor);
            }
        }
    }
}
