package org.norlevan.ngn.sip;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;

import app.engine.SessionManager;

/**
 * A session made by an INVITE: a call with its media type, call state and history entry.
 */
public abstract class NgnInviteSession extends NgnSipSession {
    public enum InviteState {
        NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED
    }

    protected NgnMediaType mMediaType;
    protected MediaSessionMgr mMediaSession;
    protected InviteState mState = InviteState.NONE;

    protected NgnInviteSession(NgnSipStack sipStack) {
        super(sipStack);
    }

    protected abstract NgnHistoryEvent getHistoryEvent();

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public InviteState getState() {
        return mState;
    }

    public void setState(InviteState state) {
        mState = state;
    }

    public InviteState getInviteState() {
        return mState;
    }

    /**
     * A call is active from its first INVITE until it terminates.
     */
    public boolean isActive() {
        return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
    }

    /**
     * Writes the call's history entry to the history service, stamped with the end time.
     */
    protected void saveHistoryEvent() {
        NgnHistoryEvent event = getHistoryEvent();
        if (event != null) {
            event.setEndTime(System.currentTimeMillis());
            SessionManager.getInstance().getHistoryService().addEventAndSave(event);
        }
    }
}
