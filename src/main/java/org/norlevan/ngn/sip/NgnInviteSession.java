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
    private boolean historySaved;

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

    /** An ended call's history entry is written then, with the status its end gave it. */
    public void setState(InviteState state) {
        mState = state;
        if (state == InviteState.TERMINATED) {
            saveHistoryEvent();
        }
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
     * Writes the call's history entry to the history service, stamped with the end time; once.
     */
    protected void saveHistoryEvent() {
        NgnHistoryEvent event = getHistoryEvent();
        if (event != null && !historySaved) {
            historySaved = true;
            event.setEndTime(System.currentTimeMillis());
            SessionManager.getInstance().getHistoryService().addEventAndSave(event);
        }
    }
}
