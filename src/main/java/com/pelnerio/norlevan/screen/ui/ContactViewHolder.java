/*
 * Keeps a set of row views in step with one contact: bind stops observing the previous contact,
 * registers as an observer of the new one and fills the views. Each change notification is posted
 * to a main-looper Handler so the views are touched only on the UI thread, and it is dropped once
 * the activity is gone or destroyed, at which point the holder stops observing. Any view field may
 * be left null; a refresh fills only the ones that are set.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import app.notification.AppContext;
import app.util.UiHelper;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.NgnStringUtils;

public class ContactViewHolder implements Observer {
    /**
     * Held weakly so a contact that still lists this holder as an observer does not keep the
     * activity reachable.
     */
    private final WeakReference activityRef;
    private Handler handler;
    private NgnContact contact;
    public ImageView avatarView;
    public ImageView statusIcon;
    public TextView nameView;
    public TextView titleView;
    public TextView addressView;
    public TextView statusMessageView;
    public TextView detailView;
    /**
     * When set, matching text in the name, title and address is highlighted.
     */
    public String searchText;
    public CheckBox selectBox;
    /**
     * Wraps a non-empty title in parentheses, so "Manager" is shown as "(Manager)".
     */
    public boolean parenthesizeTitle = false;
    public int statusMode = View.VISIBLE;

    public ContactViewHolder(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    private Activity getActivity() {
        if (activityRef != null)
            return (Activity) activityRef.get();

        return null;
    }

    public void bind(NgnContact c) {
        // Unregisters from the old contact first, so a recycled row never refreshes for a contact
        // it no longer shows.
        unobserve(contact);
        contact = c;
        if (c != null) {
            if (handler == null) {
                // Created lazily on the main looper, so updates from any thread are posted back to
                // the UI thread.
                handler = new Handler(Looper.getMainLooper());
            }

            // Observe changes made to contact
            contact.addObserver(this);

            refreshViews();
        }
    }

    /**
     * After this the handler and activity are gone, so any later update call just unregisters the
     * holder.
     */
    public void recycle() {
        if (handler != null) {
            handler = null;
        }
        unobserve(contact);
        if (activityRef != null) {
            activityRef.clear();
        }
        if (avatarView != null) {
            avatarView.setImageDrawable(null);
            avatarView = null;
        }
        if (statusIcon != null) {
            statusIcon.setImageDrawable(null);
            statusIcon = null;
        }
        if (nameView != null) {
            nameView.setText(null);
            nameView = null;
        }
        if (addressView != null) {
            addressView.setText(null);
            addressView = null;
        }
        titleView = null;
        parenthesizeTitle = false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Passing null unregisters from the current contact and binds nothing.
        this.bind(null);
        super.finalize();
    }

    public void unobserve(NgnContact contact) {
        if (contact != null) {
            contact.deleteObserver(ContactViewHolder.this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications may arrive on any thread; when the holder is recycled or the activity is
        // gone, the holder unregisters itself instead of posting.
        if (handler == null || getActivity() == null || getActivity().isDestroyed()) {
            unobserve(contact);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the activity can be destroyed between
                // posting and running.
                if (getActivity() != null && !getActivity().isDestroyed())
                    refreshViews();
            }
        });
    }

    private void refreshViews() {
        // Requires a bound, non-null contact.
        NgnContact.Type type = contact.getType();
        NgnPresenceStatus status = contact.getPresence();

        if (selectBox != null) {
            selectBox.setChecked(contact.isSelected());
        }
        if (nameView != null) {
            String displayName = contact.getDisplayName();
            // Without a search term the name goes through UiHelper.ellipsize; with one it is
            // highlighted instead.
            if (NgnStringUtils.isNullOrEmpty(searchText)) {
                nameView.setText(UiHelper.ellipsize(displayName));
            } else {
                nameView.setText(UiHelper.highlightSearchTerm(displayName, searchText, null));
            }
        }
        if (titleView != null) {
            String title = contact.getTitle();
            if (!TextUtils.isEmpty(title)) {
                if (TextUtils.isEmpty(searchText)) {
                    titleView.setText(parenthesizeTitle ? "(" + title + ")" : title);
                } else {
                    titleView.setText(parenthesizeTitle
                            ? "(" + UiHelper.highlightSearchTerm(title, searchText, null) + ")"
                            : UiHelper.highlightSearchTerm(title, searchText, null));
                }
            } else {
                // Cleared explicitly so a recycled row does not keep a previous contact's title.
                titleView.setText("");
            }
        }

        if (avatarView != null) {
            UiHelper.setAvatarImage(getActivity(), contact, avatarView);
        }
        if (statusIcon != null) {
            if (statusMode != View.VISIBLE) {
                if (statusMode == View.GONE || statusMode == View.INVISIBLE) {
                    statusIcon.setVisibility(statusMode);
                }
            } else {
                if (type == NgnContact.Type.Phone || status == NgnPresenceStatus.None) {
                    statusIcon.setVisibility(View.INVISIBLE);
                } else {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(UiHelper.presenceIconRes(status));
                }
            }
            statusIcon.setVisibility(View.GONE);
        }
        if (statusMessageView != null) {
            String text = contact.getStatusMessage();
            // Falls back to the presence label when the contact has no status message of its own.
            if (NgnStringUtils.isNullOrEmpty(text))
                statusMessageView.setText(UiHelper.presenceLabelRes(status));
            else
                statusMessageView.setText(text);

            // The presence icon is drawn inside the message view only when there is no separate
            // status icon view and the presence is not None.
            if (statusIcon == null && status != NgnPresenceStatus.None) {
                statusMessageView.setCompoundDrawablesWithIntrinsicBounds(UiHelper.presenceIconRes(status), 0, 0, 0);
                statusMessageView.setCompoundDrawablePadding(UiHelper.dpToPx(statusMessageView.getContext(), 6.0F));
            }
            statusMessageView.setVisibility(View.GONE);
        }
        if (addressView != null) {
            String address;
            // Phone contacts show their primary number, falling back to the SIP id with a leading
            // zero stripped; other contacts show the SIP id, or the account name when the app is
            // set to use account names and one exists.
            if (type == NgnContact.Type.Phone) {
                address = contact.getPrimaryNumber();
                if (TextUtils.isEmpty(address))
                    address = UiHelper.stripLeadingZero(contact.getSipId());
            } else {
                address = UiHelper.stripLeadingZero(contact.getSipId());

                if (AppContext.useAccountName() && !TextUtils.isEmpty(contact.getAccountName()))
                    address = contact.getAccountName();
            }

            if (NgnStringUtils.isNullOrEmpty(searchText)) {
                addressView.setText(address);
            } else {
                addressView.setText(UiHelper.highlightSearchTerm(address, searchText, null));
            }
        }
    }
}
