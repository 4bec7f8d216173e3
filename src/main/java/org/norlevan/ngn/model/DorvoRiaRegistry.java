/*
 * Keeps NgnDorvoRia entries in an ObservableContactList and signals its observers on demand. The
 * constructor switches auto-notify off, and notifyChanged switches it on only around its own
 * setChangedAndNotifyObservers call, so changes are announced only when a refresh flag or
 * refresh() asks for it. Lookups and removals scan in list order and match by getId().
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;

import java.util.List;

import org.norlevan.ngn.utils.ObservableContactList;

public class DorvoRiaRegistry {
    private final ObservableContactList groups;

    public DorvoRiaRegistry() {
        this.groups = new ObservableContactList(true);
        this.groups.setAutoNotify(false);
    }

    public void addGroup(NgnDorvoRia group) {
        this.addGroup(group, true);
    }

    /**
     * Inserts at index 0, so the list runs newest first; the notification carries this group's id.
     */
    public void addGroup(NgnDorvoRia group, boolean refresh) {
        this.groups.addAt(0, group);

        if (refresh) {
            notifyChanged(group.getId());
        }
    }

    public void addGroups(List groups) {
        this.addGroups(groups, true);
    }

    /**
     * Goes through addAll rather than addAt(0, ...), and a refresh sends the default tag instead
     * of an id.
     */
    public void addGroups(List groups, boolean refresh) {
        this.groups.addAll(groups);

        if (refresh) {
            refresh();
        }
    }

    /**
     * Neither clear nor removeByStatus calls notifyChanged; follow them with refresh() when
     * observers must see the change.
     */
    public void clear() {
        this.groups.clear();
    }

    public void removeByStatus(String status) {
        for (Object item : this.groups.getList()) {
            NgnDorvoRia dorvoRia = (NgnDorvoRia) item;
            if (dorvoRia.getStatus().equals(status)) {
                this.groups.remove(dorvoRia);
            }
        }
    }

    public ObservableContactList getGroups() {
        return groups;
    }

    public NgnDorvoRia findById(String id) {
        for (Object item : this.groups.getList()) {
            NgnDorvoRia dorvoRia = (NgnDorvoRia) item;
            if (dorvoRia.getId().equals(id)) {
                return dorvoRia;
            }
        }

        return null;
    }

    public void refresh() {
        notifyChanged(null);
    }

    public void notifyChanged(String id) {
        this.groups.setAutoNotify(true);
        // A null or empty id is replaced by "meeting_group", so observers always get a non-empty
        // tag.
        if (TextUtils.isEmpty(id)) {
            id = "meeting_group";
        }
        this.groups.setChangedAndNotifyObservers(id);
        this.groups.setAutoNotify(false);
    }

    /**
     * Removes only the first match and returns it only if remove succeeded, else null; with
     * refresh set it notifies with the given id even when nothing matched.
     */
    public NgnDorvoRia removeById(String id, boolean refresh) {
        NgnDorvoRia foundGroup = null;

        for (Object item : this.groups.getList()) {
            NgnDorvoRia dorvoRia = (NgnDorvoRia) item;
            if (dorvoRia.getId().equals(id)) {
                if (this.groups.remove(dorvoRia)) {
                    foundGroup = dorvoRia;
                }
                break;
            }
        }

        if (refresh) {
            notifyChanged(id);
        }

        return foundGroup;
    }
}
