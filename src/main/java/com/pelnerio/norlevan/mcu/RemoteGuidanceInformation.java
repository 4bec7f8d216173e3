/*
 * Tracks one remote guidance session: the active expert, the victim and the stream id. The
 * previous victim and stream are kept so isUpdateRemoteGuidance can tell when either changed.
 * Separate flags cover AR, ARCore, an attached photo editor and a start request that is still
 * waiting. startRemoteGuidance opens a session, updateRemoteGuidance moves it to a new victim or
 * stream, and stopRemoteGuidance ends it and resets the AR state.
 */
package com.pelnerio.norlevan.mcu;

import android.text.TextUtils;

import app.notification.NotificationEngine;
import editor.PhotoEditorInfo;

import java.io.Serializable;

public class RemoteGuidanceInformation implements Serializable {
    // AR Stuffs.
    private boolean isARCoreReady2Draw;
    private boolean isARCoreStarted;
    private PhotoEditorInfo photoEditorInfo;
    private boolean isARStarted;
    private boolean arWillStartSoon;
    private boolean isWaitingStartRemoteGuidance = false;
    private String timeRequestStartControl;

    private String mActiveExpertId;
    private String mStreamId;
    private String mOldStreamId;
    private String mOldVictim;
    private String mVictim;
    private String mLoginUserId;

    /**
     * Every id starts as an empty string, so the equals-based checks have a non-null receiver and
     * isStartRemoteGuidance starts false.
     */
    public RemoteGuidanceInformation() {
        mActiveExpertId = "";
        mOldVictim = "";
        mVictim = "";
        mStreamId = "";
        mOldStreamId = "";
        mLoginUserId = NotificationEngine.getInstance().getUserIdentity();
    }

    /**
     * Copies the new victim and stream into the old slots as well, so isUpdateRemoteGuidance is
     * false right after a start. It also ends any pending start request.
     */
    public void startRemoteGuidance(String activeExpertId, String victimId, String streamId) {
        setWaitingStartRemoteGuidance(false);
        mActiveExpertId = activeExpertId;
        mVictim = victimId;
        mOldVictim = victimId;

        mStreamId = streamId;
        mOldStreamId = streamId;
    }

    /**
     * Clears expert and victim but keeps the stream ids and the old victim, so a later update
     * compares against them. It also drops the photo editor and every AR and ARCore flag.
     */
    public void stopRemoteGuidance() {
        mActiveExpertId = "";
        mVictim = "";
        setPhotoEditorInfo(null);
        stopAR();
        stopARCore();
    }

    public boolean isStartRemoteGuidance() {
        return !TextUtils.isEmpty(mActiveExpertId) && !TextUtils.isEmpty(mVictim);
    }

    public boolean isUserVictim(String userId) {
        // Precondition: mVictim must be non-null, and updateRemoteGuidance stores whatever it is
        // given.
        return mVictim.equals(userId);
    }

    public boolean isUserActiveExpert(String userId) {
        return mActiveExpertId.equals(userId);
    }

    public boolean isUserInRemoteGuidance(String userId) {
        return isUserVictim(userId) || isUserActiveExpert(userId);
    }

    /**
     * Shifts the current victim and stream into the old slots before storing the new ones.
     * Example: after start("E","V1","S1"), update("V2","S1") leaves old victim "V1" and victim
     * "V2", so isUpdateRemoteGuidance is true.
     */
    public void updateRemoteGuidance(String victim, String streamId) {
        mOldVictim = mVictim;
        mVictim = victim;

        mOldStreamId = mStreamId;
        mStreamId = streamId;
    }

    public boolean isUpdateRemoteGuidance() {
        // A change is reported only while guidance runs, and an empty old value never counts as a
        // change.
        if (!isStartRemoteGuidance()) {
            return false;
        }

        return (!TextUtils.isEmpty(mOldVictim) && !mVictim.equals(mOldVictim))
                || (!TextUtils.isEmpty(mOldStreamId) && !mStreamId.equals(mOldStreamId));
    }

    public String printInfo() {
        return " mActiveExpertId = \'" + mActiveExpertId + "\'" +
                " - mVictim = \'" + mVictim + "\'" +
                " - mStreamId = \'" + mStreamId + "\'" +
                " - mOldStreamId = \'" + mOldStreamId + "\'" +
                " - mOldVictim = \'" + mOldVictim + "\'"
                ;
    }

    public boolean isARStarted() {
        return isARStarted;
    }

    public void stopAR() {
        isARStarted = false;
    }

    public void startAR() {
        isARStarted = true;
    }

    public void setArWillStartSoon(boolean bIsArWillStartSoon) {
        arWillStartSoon = bIsArWillStartSoon;
    }

    public boolean isArWillStartSoon() {
        return arWillStartSoon;
    }

    public void setWaitingStartRemoteGuidance(boolean waitingStartRemoteGuidance) {
        isWaitingStartRemoteGuidance = waitingStartRemoteGuidance;
    }

    public boolean isWaitingConfirmStartControl() {
        // Needs the waiting flag, which setTimeRequestStartControl sets and startRemoteGuidance
        // clears. It reads false whenever guidance is running.
        return !this.isStartRemoteGuidance() && isWaitingStartRemoteGuidance;
    }

    public void setTimeRequestStartControl(String time) {
        // Recording the request time also marks a start as pending.
        timeRequestStartControl = time;
        setWaitingStartRemoteGuidance(true);
    }

    public String getTimeRequestStartControl() {
        return timeRequestStartControl;
    }

    public void setPhotoEditorInfo(PhotoEditorInfo photoEditorInfo) {
        this.photoEditorInfo = photoEditorInfo;
    }

    public PhotoEditorInfo getPhotoEditorInfo() {
        return photoEditorInfo;
    }

    public boolean isPhotoEditorStarted() {
        return photoEditorInfo != null;
    }

    public String getmActiveExpertId() {
        return mActiveExpertId;
    }

    public boolean isARCoreReady2Draw() {
        return isARCoreReady2Draw;
    }

    public void setARCoreReady2Draw(boolean ARCoreReady2Draw) {
        isARCoreReady2Draw = ARCoreReady2Draw;
    }

    public boolean isARCoreStarted() {
        return isARCoreStarted;
    }

    public void startARCore() {
        isARCoreStarted = true;
    }

    public void stopARCore() {
        // Also clears the ready-to-draw and will-start-soon flags, so a restart needs them set
        // again.
        isARCoreReady2Draw = false;
        isARCoreStarted = false;
        setArWillStartSoon(false);
    }

    public String getmStreamId() {
        return mStreamId;
    }

    public String getmOldStreamId() {
        return mOldStreamId;
    }

    public String getmVictim() {
        return mVictim;
    }

    public String getmOldVictim() {
        return mOldVictim;
    }
}
