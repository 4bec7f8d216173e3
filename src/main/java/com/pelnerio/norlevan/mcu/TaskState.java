/*
 * Tracks a keyed task's state: it starts active and not cancelled, cancel() empties its item list
 * and marks it inactive without setting cancelled, and the setters change either flag directly.
 */
package com.pelnerio.norlevan.mcu;

import java.util.ArrayList;
import java.util.List;

public class TaskState {

    private String key;
    private boolean active = true;
    private boolean cancelled = false;
    private List items;

    public TaskState(String key) {
        this.key = key;
        items = new ArrayList();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        if (items != null)
            items.clear();
        active = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

}
