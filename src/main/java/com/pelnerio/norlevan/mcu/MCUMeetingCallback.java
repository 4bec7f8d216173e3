/*
 * Abstract listener that meeting code calls with lifecycle events, participant and share changes,
 * mute changes, errors and raw JSON updates. It also carries two flags that callers can read and
 * set. The private active flag has accessors, while enabled is a public field that starts true.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;

import java.util.List;

public abstract class MCUMeetingCallback {
    /**
     * Defaults to false until setActive is called. No method shown here reads it.
     */
    private boolean active;
    public boolean enabled = true;

    public boolean isActive() { return this.active; }
    public void setActive(boolean value){ this.active = value; }

    public abstract void onMeetingUpdate(JsonMessage message);

    public abstract void onJoin();

    public abstract void onReconnect();

    public abstract void onLeave();

    public abstract void onDisconnect();

    public abstract void onError(String errorMessage);

    public abstract void onParticipantsChanged(int action, List<MCUMeetingParticipant> changes);

    public abstract void onShareChanged(boolean local, String label);

    public abstract void onStart();

    public abstract void onEnd();

    public abstract void onMuteChanged(boolean mute);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onRestoreState(Bundle outState);
}
