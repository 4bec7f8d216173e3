/*
 * Fills optional name, detail and avatar views from a UserProfile, skipping any view that is null.
 * bindContact first passes the previous profile to the onContactChanged hook, then stores the new
 * one, and updates the views only when it is non-null. Binding null therefore leaves the views
 * showing the last contact. The avatar is drawn through a temporary NgnContact built from the
 * profile's avatar URL and marked Online.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.UiHelper;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.sip.NgnPresenceStatus;

public class ContactBinder {


    public TextView nameView;
    public TextView detailView;
    public ImageView avatarView;

    private UserProfile contact;

    public Activity activity;

    public ContactBinder(Activity activity) {
        this.activity = activity;
    }


    private void updateViews() {
        if (nameView != null) {
            String name = contact.getName();
            nameView.setText(name);
        }

        if (avatarView != null) {
            NgnContact ngnContact = new NgnContact("", "");
            ngnContact.setAvatarRemoteUrl(contact.getAvatar());
            ngnContact.setType(NgnContact.Type.Norlevan);
            ngnContact.setPresence(NgnPresenceStatus.Online);
            UiHelper.setAvatarImage(activity,ngnContact, avatarView);
        }

        if (detailView != null)
            detailView.setText(UiHelper.getContactDisplayName(contact));
    }

    /**
     * Called before the new profile is stored, with the previous one, which is null on the first
     * bind; it does nothing here.
     */
    public void onContactChanged(UserProfile oldContact){

    }

    public void bindContact(UserProfile contact) {
        onContactChanged(this.contact);
        this.contact = contact;
        if (contact != null) {
            updateViews();
        }
    }

    public void detach() {
        activity = null;
    }

    @Override
    protected void finalize() throws Throwable {
        bindContact(null);
        super.finalize();
    }
}
