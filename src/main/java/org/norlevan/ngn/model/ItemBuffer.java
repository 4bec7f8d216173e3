/*
 * Wraps an ObservableContactList built with true and keeps its backing list in items; addFirst
 * inserts a profile at index 0 through the observable queue.
 */
package org.norlevan.ngn.model;

import java.util.List;

import org.norlevan.ngn.utils.ObservableContactList;

public class ItemBuffer {
    private final ObservableContactList queue;
    private List items;

    public ItemBuffer() {
        queue = new ObservableContactList(true);
        items = queue.getList();
    }

    public void addFirst(UserProfile item) {
        queue.addAt(0, item);
    }

    public ObservableContactList getQueue() {
        return queue;
    }



}
