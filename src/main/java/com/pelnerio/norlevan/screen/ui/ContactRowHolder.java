/*
 * Extends the contact view holder with a group-name label and a bottom divider, and binds the
 * holder's views from either a contact row layout or a group row layout. A group row binds only
 * the name label, checkbox and divider, so the inherited refresh finds its other view fields null
 * and skips them.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;

class ContactRowHolder extends ContactViewHolder {
    public TextView groupNameView;
    public View bottomRow;

    public ContactRowHolder(Activity activity) {
        super(activity);
    }

    @Override
    public void recycle() {
        // Clears the divider after the base holder has released its own views and stopped
        // observing its contact.
        super.recycle();
        bottomRow = null;
    }


    public void bindContactRow(View v) {
        selectBox = (CheckBox) v.findViewById(R.id.contact_item_checkbox);
        avatarView = (ImageView) v.findViewById(R.id.contact_item_avatar);
        ((CircularImageView) avatarView).setBorderAlpha(0f);
        nameView = (TextView) v.findViewById(R.id.contact_item_name);
        titleView = (TextView) v.findViewById(R.id.contact_item_title);
        addressView = (TextView) v.findViewById(R.id.contact_item_status_msg);
        statusIcon = (ImageView) v.findViewById(R.id.contact_item_status_img);
        bottomRow = v.findViewById(R.id.bottom_row);
    }

    public void bindGroupRow(View v) {
        groupNameView = (TextView) v.findViewById(R.id.tvGroupName);
        selectBox = (CheckBox) v.findViewById(R.id.contact_item_checkbox);
        bottomRow = v.findViewById(R.id.bottom_row);
    }
}
