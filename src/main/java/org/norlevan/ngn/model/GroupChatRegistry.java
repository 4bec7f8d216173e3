/*
 * Holds NgnGroupChat entries in an ObservableContactList, newest first, with the same notify
 * discipline as DorvoRiaRegistry: auto-notify stays off except inside notifyChanged, so changes
 * reach observers only when a refresh is asked for.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;

import org.norlevan.ngn.utils.ObservableContactList;

public class GroupChatRegistry {
    private final ObservableContactList chats;

    public GroupChatRegistry() {
        this.chats = new ObservableContactList(true);
        this.chats.setAutoNotify(false);
    }

    public void addChat(NgnGroupChat chat) {
        this.addChat(chat, true);
    }

    public void addChat(NgnGroupChat chat, boolean refresh) {
        this.chats.addAt(0, chat);

        if (refresh) {
            notifyChanged(chat.getId());
        }
    }

    /**
     * Does not call notifyChanged; follow with refresh() if observers must see the empty list.
     */
    public void clear() {
        this.chats.clear();
    }

    public NgnGroupChat findById(String id) {
        for (Object item : this.chats.getList()) {
            NgnGroupChat chat = (NgnGroupChat) item;
            if (chat.getId().equals(id)) {
                return chat;
            }
        }

        return null;
    }

    public ObservableContactList getChats() {
        return chats;
    }

    public void refresh() {
        notifyChanged(null);
    }

    public void notifyChanged(String id) {
        this.chats.setAutoNotify(true);
        // A null or empty id becomes the tag "group_chat".
        if (TextUtils.isEmpty(id)) {
            id = "group_chat";
        }
        this.chats.setChangedAndNotifyObservers(id);
        this.chats.setAutoNotify(false);
    }

    /**
     * Stops at the first chat with that id and returns what remove reports, false when none
     * matched; with refresh set it still notifies with the given id.
     */
    public boolean removeChat(String id, boolean refresh) {
        boolean removed = false;

        for (Object item : this.chats.getList()) {
            NgnGroupChat dorvoRia = (NgnGroupChat) item;
            if (dorvoRia.getId().equals(id)) {
                removed = this.chats.remove(dorvoRia);
                break;
            }
        }

        if (refresh) {
            notifyChanged(id);
        }

        return removed;
    }
}
