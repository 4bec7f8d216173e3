/*
 * List adapter that shows one row per inspection item and reuses row views through a view holder
 * kept in the row's tag. Each bind fills in the title, a relative date and the cached-status text,
 * plus a 1-based row number on SG builds. The title, status and number views share one click
 * listener, which reads the row's item back from a view tag and opens it on the ScreenInspection
 * that created the adapter.
 */
package com.pelnerio.norlevan.screen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ScreenInspection;
import com.pelnerio.norlevan.screen.webview.WebAppInterface;
import app.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.NgnProject;

public class InspectionAdapter extends BaseAdapter
{

    /**
     * Caches a row's child views; it is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    private class ItemViewHolder
    {
        public TextView titleView;
        public TextView valueView;
        public TextView statusView;
        public TextView positionView;

        public ItemViewHolder(int position, View view)
        {
            titleView = view.findViewById(R.id.title);
            valueView = view.findViewById(R.id.value);
            statusView = view.findViewById(R.id.tvStatus);
            positionView = view.findViewById(R.id.tvPosition);
            if(NgnProject.isSgBuild){
                positionView.setVisibility(View.VISIBLE);
            }else {
                positionView.setVisibility(View.GONE);
            }
        }

        public void bind(InspectionItem item)
        {
            titleView.setText(item.name);
            titleView.setContentDescription(item.name);
            // item.time is in seconds, and the 1000L factor makes the millisecond product a long,
            // e.g. 90 s becomes 90000 ms.
            valueView.setText(DateFormatter.formatRelativeDateMillis(item.time * 1000L));
        }
    }


    private LayoutInflater inflater;
    /**
     * Raw list of InspectionItem; getItem casts each element, so an element of any other type
     * fails there.
     */
    private List items;

    public InspectionAdapter(Context context)
    {
        this(context, new ArrayList());
    }

    public InspectionItem getItem(int position) {
        return (InspectionItem)items.get(position);
    }

    /**
     * Keeps the caller's list itself rather than a copy, then redraws.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public InspectionAdapter(Context context, List items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        // The context must be a ScreenInspection or this cast throws; item clicks are sent to it.
        this.inspectionScreen = (ScreenInspection) context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ItemViewHolder holder;

        if (convertView == null)
        {
            // Inflated without a parent, so the layout_* attributes on the row's root are not
            // applied.
            convertView = inflater.inflate(R.layout.inspection_item, null);
            holder = new ItemViewHolder(position, convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ItemViewHolder) convertView.getTag();
        }

        final InspectionItem item = getItem(position);
        holder.positionView.setVisibility(NgnProject.isSgBuild?View.VISIBLE:View.GONE);
        if(NgnProject.isSgBuild){
            // Numbers are 1-based, so position 0 shows "1".
            holder.positionView.setText(position >= 0 ? String.valueOf(position + 1) : "");
            holder.positionView.setTag(R.id.tvPosition, item);
            holder.positionView.setClickable(true);
            holder.positionView.setOnClickListener(itemClickListener);
        }
        holder.titleView.setClickable(true);
        // Each tag is keyed by its own view's id, which is the key itemClickListener looks up.
        holder.titleView.setTag(R.id.title, item);
        holder.titleView.setOnClickListener(itemClickListener);

        // Rows whose code WebAppInterface reports as cached are labelled undone; otherwise the
        // status is blank.
        if(WebAppInterface.IsInspectionItemCached(item.code)){
            holder.statusView.setText(R.string.string_undone);
        }else{
            holder.statusView.setText("");
        }

        // The status view's tag is stored under its own id, tvStatus, so
        // getTag(v.getId()) in the listener finds the item.
        holder.statusView.setTag(R.id.tvStatus, item);
        holder.statusView.setClickable(true);
        holder.statusView.setOnClickListener(itemClickListener);

        holder.bind(item);

        return convertView;
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reads the tag stored under the clicked view's own id, so it works only for views
            // tagged the way getView tags them.
            InspectionItem item = (InspectionItem)v.getTag(v.getId());
            inspectionScreen.openInspection(item);
        }
    };

    private ScreenInspection inspectionScreen;


}
