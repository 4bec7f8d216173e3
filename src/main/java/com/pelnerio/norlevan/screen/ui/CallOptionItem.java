/*
 * Holds one call option: its title, icon, type, an unseen-message badge text and visibility, a
 * State, and an enabled flag. Icons for each State are kept in a map keyed by the state's name.
 * setState switches iconRes to the icon registered for that state when one is present and
 * positive, and otherwise keeps the current icon.
 */
package com.pelnerio.norlevan.screen.ui;

import android.view.View;

import java.util.Map;
import java.util.TreeMap;

public class CallOptionItem {
    public String title;
    public int iconRes;
    public Type type;
    public String unseenText;
    public int unseenVisibility = View.GONE;


    private State state = State.Normal;

    private boolean enabled = true;
    private Map iconsByState = new TreeMap();

    public CallOptionItem(String title, int iconRes, Type type) {
        this.title = title;
        this.iconRes = iconRes;
        this.type = type;
        // The constructor's icon is registered under the initial Normal state, so a later
        // setState(Normal) restores it.
        iconsByState.put(state.name(),iconRes);
    }

    public int getIconRes() {
        return iconRes;
    }

    public State getState() {
        return state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean f) {
        enabled = f;
    }

    public void setState(State s) {
        state = s;
        Integer i = (Integer) iconsByState.get(state.name());
        // A missing entry or a value of 0 or less leaves iconRes unchanged.
        if (i != null && i > 0)
            iconRes = i;
    }

    public void putIcon(State s, int res) {
        iconsByState.put(s.name(),res);
    }

    public static enum Type {
        Speaker, Microphone, Message
    }

    public enum State {
        Normal,
        Selected,
        Disabled
    }
}
