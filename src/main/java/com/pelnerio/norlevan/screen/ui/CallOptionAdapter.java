/*
 * Shows CallOptionItem entries as list rows. Each row uses the message layout or the plain layout,
 * and its icon and title are styled according to the item's State. Whether a row can be clicked
 * follows the item's enabled flag through isEnabled. disableAllItems clears that flag on every
 * item and refreshes the list. setItems swaps the list without notifying, so the caller must
 * refresh the view itself.
 */
package com.pelnerio.norlevan.screen.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;

import java.util.ArrayList;
import java.util.List;

public class CallOptionAdapter extends BaseAdapter{

    LayoutInflater inflater;
    List<CallOptionItem> items;

    @Override
    public CallOptionItem getItem(int position) {
        return items.get(position);
    }

    public CallOptionAdapter(Context context){
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    /**
     * The raw List is stored unchecked; every element must be a CallOptionItem, or getItem will
     * throw ClassCastException.
     */
    public void setItems(List items) {
        this.items = items;
    }

    public void disableAllItems(){
        for (CallOptionItem item:items){
            item.setEnabled(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        CallOptionItem item = getItem(position);

        // The layout is picked from the item type only when a new row is inflated; a recycled
        // convertView is used as it is.
        if (v==null) {
            if (item.type == CallOptionItem.Type.Message)
                v = inflater.inflate(R.layout.view_simple_action_item_message,null);
            else
                v = inflater.inflate(R.layout.view_simple_action_item_1,null);
        }
        ImageView imageView = (ImageView) v.findViewById(R.id.action_item_icon);
        if (item.getState() == CallOptionItem.State.Disabled) {
            imageView.setEnabled(false);
            // ImageView.setAlpha(int) takes 0–255, so 128 draws the icon at about half opacity.
            imageView.setAlpha(128);
        }
        else if (item.getState() == CallOptionItem.State.Selected){
            imageView.setSelected(true);
            imageView.setEnabled(true);
        }
        else{
            imageView.setSelected(false);
            imageView.setEnabled(true);
        }

        imageView.setImageResource(item.getIconRes());

        TextView textView = (TextView) v.findViewById(R.id.action_item_title);
        textView.setText(item.title);

        // The title is turned gray only for Disabled; other states leave the text color untouched.
        if (item.getState() == CallOptionItem.State.Disabled){
            textView.setTextColor(Color.GRAY);
        }

        // The unseen-message badge exists only in the message layout, so it is looked up only for
        // Message items.
        if (item.type == CallOptionItem.Type.Message){
            TextView unseen = (TextView) v.findViewById(R.id.incall_tv_unseen_message);
            unseen.setVisibility(item.unseenVisibility);
            unseen.setText(item.unseenText);
        }

        return v;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
