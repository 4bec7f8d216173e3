/*
 * Keeps the per-meeting control state on the client: current, original and co-chairmen, experts,
 * screen share, spotlight, layout, countdown talk, remote guidance and camera or stream settings.
 * Observers are notified only by the on... methods, notifyWaitingRoomMode and setCameraSizes. Each
 * of these stores its value first and then sends a Bundle through dispatchEvent, keyed "event"
 * with one of the EVENT_ constants. Every "me" check compares against loginUserId, which is read
 * once from NotificationEngine. Chairman and expert lists are returned as comma-joined id strings,
 * and code that walks or changes the co-chairman set locks on that set.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.notification.NotificationEngine;
import org.norlevan.ngn.utils.AppLog;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

public class MeetingManagerCenter extends Observable implements Serializable{

    /**
     * Observers read the "event" int from the Bundle to tell these apart. "flag" carries a
     * boolean, "value" carries an int, and the camera event carries "widths" and "heights"
     * strings.
     */
    public static final int EVENT_WAITING_ROOM_MODE               = 8;
    public static final int EVENT_CAMERA_OPENED                         = 7;
    public static final int EVENT_PARTICIPANTS_UPDATED                  = 6;
    public static final int EVENT_HAND_UPDATED_SUCCESSFULLY             = 5;
    public static final int EVENT_RAISED_HANDS_UPDATED                  = 4;
    public static final int EVENT_CHAT_LOCKED                           = 3;
    public static final int EVENT_MICROPHONE_MUTED                      = 2;
    public static final int EVENT_CAMERA_CLOSED                         = 1;

    /**
     * getParticipantCount reports this value until the first onParticipantCountUpdate replaces it.
     */
    private int mParticipantCount = 100;

    /**
     * Row 0 holds widths and row 1 holds heights, as setCameraSizes reads them.
     */
    private int[][] mCameraSizes;
    private boolean canLowerAllHands;
    private boolean isAllCamerasClosed;
    private boolean isAllMicrophonesMuted;
    private boolean isChatLocked;
    private boolean raisedHand;

    private boolean isSupportChairmanControl;
    private boolean isSupportSpeakerControl;

    // Current chairman controller.
    private String mCurrentChairmanId;
    // Original chairman controller.
    private String mOriginalChairmanId;
    // Chairman ids updated when the current chairman changes.
    private Set<String> mGlobalRoomChairmans = new TreeSet<String>();
    // Current co-chairman ids.
    private Set<String> mCurrentCoChairmanIds = new TreeSet<String>();

    // Screen share state.
    private String mScreenShareCreator;
    private String mScreenShareStreamId;
    private boolean isPausedScreenShare;

    private Set<String> mExperts = new HashSet<String>();

    /**
     * Read once when the object is built and never reassigned here, so every "me" check uses the
     * identity reported at that time. Methods that call loginUserId.equals need it to be non-null.
     */
    private String loginUserId = NotificationEngine.getInstance().getUserIdentity();

    // Remote guidance state.
    private RemoteGuidanceInformation mRemoteGuidanceInfo = new RemoteGuidanceInformation();

    // Spotlight mode.
    private String spotlightStarter, spotlightVictim;

    // Designate that the user is shown on the main video.
    private String mainVideoStream;// Stream(Channel) - Designate that the user is shown on the smaller video.
    private String subVideoStream;// Stream(Channel)
    /**
     * -1 is also the mode that reset restores.
     */
    private int layoutMode = -1;
    private int switchForm = 0; // 0 normal, 1 gallery

    // Countdown talking state.
    private boolean countDownTalking;
    private String countdownStarter, victimCountdown;
    /**
     * Holds the duration last passed to setCountDownTalking; nothing in this class counts it down.
     */
    private long countdownTimeRemain = 0;

    /**
     * Field initializers run first. The body then sets the spotlight and screen-share ids to empty
     * strings instead of null. As a result, isScreenShareStarted and isSpotlightStarted report
     * false, and isUserCreateScreenShare can call equals on the creator before anything has
     * started.
     */
    public MeetingManagerCenter() {
        stopSpotlight();
        clearScreenShare();
        videoStreamSize = 0;
    };

    public void setOriginalChairman(String chairmanId) {
        logDebug("setOriginalChairman > " + chairmanId);
        mOriginalChairmanId = chairmanId;
    }

    // ============================ chairman managements ============================
    public boolean isOriginalChairman() {
        // Precondition: loginUserId must be non-null. A null mOriginalChairmanId simply gives
        // false.
        logDebug("-----> isOriginalChairman > " + loginUserId.equals(mOriginalChairmanId));
        return loginUserId.equals(mOriginalChairmanId);
    }

    /**
     * userId is the receiver of equals, so it must be non-null. Before any setCurrentChairmanId
     * call the result is false.
     */
    public boolean isCurrentChairman(String userId) {
        logDebug("-----> isCurrentChairman(" + userId
                + ", " + loginUserId + ") > " + userId.equals(mCurrentChairmanId));
        return userId.equals(mCurrentChairmanId);
    }

    public boolean isCoChairman() {
        return isCoChairman(loginUserId);
    }

    public boolean isCoChairman(String userId) {
        logDebug("-----> isCoChairman(" + userId
                + ", " + loginUserId + ") > " + mCurrentCoChairmanIds.contains(userId));
        return mCurrentCoChairmanIds.contains(userId);
    }

    public boolean isCurrentChairman() {
        return isCurrentChairman(loginUserId);
    }

    /**
     * Set a comma seperated list to indicate co-chairman ids.
     */
    public void setCoChairmanSequence(String sequence) {
        logDebug("setCoChairmanSequence > " + sequence);
        // Only adds: ids already in the set stay, so a shorter sequence never removes co-chairmen.
        // Example: " 3, ,5" trims to "3" and "5", and the blank entry is skipped.
        if (!TextUtils.isEmpty(sequence)) {
            String[] adminIds = sequence.split(",");
            for (String id : adminIds) {
                id = id.trim();
                if (!TextUtils.isEmpty(id)) {
                    addCoChairman(id);
                }
            }
        }
    }

    public void addCoChairman(String userId) {
        // Locks on the set itself, the same monitor the list builders below hold while iterating,
        // so these changes do not interleave with that iteration.
        synchronized (mCurrentCoChairmanIds) {
            mCurrentCoChairmanIds.add(userId);
            logDebug("addCoChairman > " + userId + ", res = " + mCurrentCoChairmanIds.toString());
        }
    }

    public void removeCoChairman(String userId) {
        synchronized (mCurrentCoChairmanIds) {
            mCurrentCoChairmanIds.remove(userId);
            logDebug("removeCoChairman > " + userId + ", res = " + mCurrentCoChairmanIds.toString());
        }
    }

    public void setCurrentChairmanId(String chairmanId) {
        // mGlobalRoomChairmans is touched only when a chairman was already set, and then the old
        // id is swapped for the new one. Example: "A" then "B" removes "A" and adds "B". The very
        // first call only sets mCurrentChairmanId and leaves the global set as it was.
        if (!TextUtils.isEmpty(mCurrentChairmanId)) {
            mGlobalRoomChairmans.remove(mCurrentChairmanId);
            mGlobalRoomChairmans.add(chairmanId);
        }
        logDebug("setCurrentChairmanId > " + chairmanId);
        mCurrentChairmanId = chairmanId;
    }

    // Throws when no current chairman is set.
    public String getCurrentChairmanId() {
        logDebug("getCurrentChairmanId > " + mCurrentChairmanId);
        if (TextUtils.isEmpty(mCurrentChairmanId)) {
            throw new InvalidParameterException("Sorry, we should not jump into this case! Fix it now!");
        }
        return mCurrentChairmanId;
    }

    public String getAllChairmanAsString() {
        // The TreeSet sorts ids and removes duplicates. Example: chairman "7" with co-chairmen "3"
        // and "7" yields "3,7". getOnlineAdminGroupMemberIds keeps the chairman first and would
        // give "7,3,7".
        Set<String> mAllChairmanIds = new TreeSet<String>();
        if (!TextUtils.isEmpty(mCurrentChairmanId)) {
            mAllChairmanIds.add(mCurrentChairmanId);
        }
        synchronized (mCurrentCoChairmanIds) {
            if (!mCurrentCoChairmanIds.isEmpty()) {
                for (String id : mCurrentCoChairmanIds) {
                    mAllChairmanIds.add(id);
                }
            }
        }
        StringBuilder result = new StringBuilder();

        for (String id : mAllChairmanIds) {
            result.append(",").append(id);
        }

        String res = result.toString();
        // Each id is written with a leading comma, so the first comma is dropped. With no ids the
        // result stays empty.
        if (res.startsWith(",")) {
            res = res.substring(1);
        }

        return res;
    }


    /**
     * Puts the current chairman first and co-chairmen after it, in sorted order, with no
     * de-duplication. A null or empty chairman leaves a leading comma that is stripped.
     */
    public String getOnlineAdminGroupMemberIds() {
        synchronized (mCurrentCoChairmanIds) {
            // Example: chairman null with co-chairmen {"3","5"} builds ",3,5", which is trimmed to
            // "3,5".
            String ret = mCurrentChairmanId == null ? "" : mCurrentChairmanId;
            if (!mCurrentCoChairmanIds.isEmpty()) {
                for (String id : mCurrentCoChairmanIds) {
                    ret += "," + id;
                }
            }
            if (ret.startsWith(",")) {
                ret = ret.substring(1);
            }

            return ret;
        }
    }

    /**
     * Removes the login id where it matches a whole id, e.g. login "1" keeps "12,3" as "12,3".
     */
    public String getOnlineAdminGroupMemberIdsWithoutMe() {
        String ret = getOnlineAdminGroupMemberIds();
        StringBuilder result = new StringBuilder();
        // Splitting an empty list gives one empty element, which the isEmpty check drops, so
        // having no chairmen yields an empty result.
        for (String id : ret.split(",")) {
            if (!id.isEmpty() && !id.equals(loginUserId)) {
                result.append(",").append(id);
            }
        }

        ret = result.toString();
        if (ret.startsWith(",")) {
            ret = ret.substring(1);
        }
        return ret;
    }

    public boolean isInChairmanGroup(String ui) {
        // True when the id is the current chairman or in the co-chairman set. The original
        // chairman counts only if it is also one of these.
        boolean val = isCurrentChairman(ui) || isCoChairman(ui);
        logDebug("---> isInChairmanGroup(" + ui + ") > " + val);
        return val;
    }

    public boolean isInChairmanGroup() {
        boolean val = isCurrentChairman() || isCoChairman();
        logDebug("---> isInChairmanGroup > " + val);
        return val;
    }


    // ============================ meeting / conference managements ============================
    public boolean isAllCamerasClosed() {
        return isAllCamerasClosed;
    }

    public boolean isAllMicrophonesMuted() {
        return isAllMicrophonesMuted;
    }

    public boolean isChatLocked() {
        return isChatLocked;
    }

    public boolean isHandRaised() {
        return raisedHand;
    }

    public boolean canLowerAllHands() {
        return canLowerAllHands;
    }

    public int getLayoutMode()
    {
        return layoutMode;
    }

    public String getMainVideoStream()
    {
        return mainVideoStream;
    }

    public String getSubVideoStream()
    {
        return subVideoStream;
    }

    public void setSubVideoStream(String videoSub)
    {
        subVideoStream = videoSub;
    }

    /**
     * lock or unlock the group chat
     */
    public void onGroupChatLocked(boolean isLocked) {
        // This one-argument form always sends ignoreLock as true.
        onGroupChatLocked(isLocked, true);
    }

    public void onGroupChatLocked(boolean isLocked, boolean ignoreLock) {
        // The lock state is stored before notifying, so an observer that calls isChatLocked sees
        // the new value.
        isChatLocked = isLocked;

        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_CHAT_LOCKED);
        bundle.putBoolean("flag", isLocked);
        bundle.putBoolean("ignoreLock", ignoreLock);

        dispatchEvent(bundle);
    }

    /**
     * call this method when all the cameras are closed
     */
    public void onAllCamerasClosed(boolean isClosed) {
        isAllCamerasClosed = isClosed;

        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_CAMERA_CLOSED);
        bundle.putBoolean("flag", isClosed);

        dispatchEvent(bundle);
    }

    /**
     * call this method when all the microphones are muted
     */
    public void onAllMicrophonesMuted(boolean isMuted) {
        isAllMicrophonesMuted = isMuted;

        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_MICROPHONE_MUTED);
        bundle.putBoolean("flag", isMuted);

        dispatchEvent(bundle);
    }

    public void onLowerAllHandsAllow(boolean isAllow) {
        // canLowerAllHands is stored as the negation of isAllow, while the event's "flag" carries
        // isAllow unchanged. So canLowerAllHands() and the flag observers receive are opposites.
        canLowerAllHands = !isAllow;

        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_RAISED_HANDS_UPDATED);
        bundle.putBoolean("flag", isAllow);

        dispatchEvent(bundle);
    }

    public void onHandUpdatedSuccessfully(boolean rise) {
        raisedHand = rise;

        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_HAND_UPDATED_SUCCESSFULLY);
        bundle.putBoolean("flag", raisedHand);

        dispatchEvent(bundle);
    }

    /**
     * The mode is not stored here; it travels only in the event's "value".
     */
    public void notifyWaitingRoomMode(int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_WAITING_ROOM_MODE);
        bundle.putInt("value", mode);

        dispatchEvent(bundle);
    }

    public boolean isScreenShareStarted() {
        // Both creator and stream id must be non-empty. clearScreenShare resets both, which reads
        // as not started.
        return !TextUtils.isEmpty(mScreenShareCreator)
                && !TextUtils.isEmpty(mScreenShareStreamId);
    }

    public void clearScreenShare() {
        mScreenShareCreator = "";
        mScreenShareStreamId = "";
        isPausedScreenShare = false;
    }

    public boolean isUserCreateScreenShare(String userName) {
        // Needs a non-null creator. The constructor and clearScreenShare keep it non-null unless
        // setScreenShareStream is given null.
        return mScreenShareCreator.equals(userName);
    }

    public String getScreenShareCreator() {
        return mScreenShareCreator;
    }

    public String getScreenShareStreamId() {
        return mScreenShareStreamId;
    }

    public boolean isPausedScreenShare() {
        return isPausedScreenShare;
    }

    public void setPausedScreenShare(boolean isPaused) {
        isPausedScreenShare = isPaused;
    }

    /**
     * Leaves the paused flag alone, so a pause set earlier stays until clearScreenShare.
     */
    public void setScreenShareStream(String audienceId, String senderStream) {
        mScreenShareCreator = audienceId;
        mScreenShareStreamId = senderStream;
    }

    public Set<String> getExperts() {
        // Returns the live set, not a copy. Callers that clear it or add to it change this
        // object's state, as reset does.
        return mExperts;
    }

    public boolean removeExpert(String userId) {
        return mExperts.remove(userId);
    }

    public boolean addExpert(String userId) {
        // Returns false when the id was already present, following Set.add.
        return mExperts.add(userId);
    }

    public boolean hasExpert() {
        return mExperts.size() > 0;
    }

    public boolean isExpert(String userId) {
        return mExperts.contains(userId);
    }

    public boolean isExpert() {
        return mExperts.contains(loginUserId);
    }

    /**
     * return true once there is an expert or a co-chairman
     */
    public boolean isMultiExpert() {
        return mExperts.size() > 0 || mCurrentCoChairmanIds.size() > 0;
    }

    public String getExpertsButNotYou() {
        // Builds the union of current chairman, co-chairmen and experts, sorted and without
        // duplicates, then leaves out the login user. Example: chairman "2", co-chairmen {"5"},
        // experts {"5","9"} and login "9" give "2,5".
        Set<String> experts = new TreeSet<String>();
        if (!TextUtils.isEmpty(mCurrentChairmanId)) {
            experts.add(mCurrentChairmanId);
        }

        synchronized (mCurrentCoChairmanIds) {
            if (!mCurrentCoChairmanIds.isEmpty()) {
                for (String id : mCurrentCoChairmanIds) {
                    experts.add(id);
                }
            }
        }

        if (!mExperts.isEmpty()) {
            for (String id : mExperts) {
                experts.add(id);
            }
        }

        StringBuilder result = new StringBuilder();

        for (String id : experts) {
            if (!id.equals(loginUserId)) {
                result.append(",").append(id);
            }
        }

        String ret = result.toString();
        if (ret.startsWith(",")) {
            ret = ret.substring(1);
        }

        return ret;
    }

    /**
     * Works like getExpertsButNotYou but also leaves out the given expert; ids are filtered before
     * they enter the set. Example: chairman "2", co-chairmen {"5"}, experts {"9"}, login "2" and
     * expert "5" give "9".
     */
    public String getInactiveExpertButNotYou(String expert) {
        Set<String> experts = new TreeSet<String>();
        if (!TextUtils.isEmpty(mCurrentChairmanId)) {
            if (!mCurrentChairmanId.equals(expert) && !mCurrentChairmanId.equals(loginUserId)) {
                experts.add(mCurrentChairmanId);
            }
        }

        synchronized (mCurrentCoChairmanIds) {
            if (!mCurrentCoChairmanIds.isEmpty()) {
                for (String id : mCurrentCoChairmanIds) {
                    if (!id.equals(expert) && !id.equals(loginUserId)) {
                        experts.add(id);
                    }
                }
            }
        }

        if (!mExperts.isEmpty()) {
            for (String id : mExperts) {
                if (!id.equals(expert) && !id.equals(loginUserId)) {
                    experts.add(id);
                }
            }
        }

        StringBuilder result = new StringBuilder();

        for (String id : experts) {
            result.append(",").append(id);
        }

        String ret = result.toString();
        if (ret.startsWith(",")) {
            ret = ret.substring(1);
        }

        return ret;
    }

    /**
     * Clears spotlight, remote guidance (including its AR flags and photo editor), experts, screen
     * share and layout (mode -1, both streams null, normal form). Chairman and co-chairman ids,
     * countdown, participant count and stream settings are left as they are.
     */
    public void reset() {
        stopSpotlight();
        mRemoteGuidanceInfo.stopRemoteGuidance();
        getExperts().clear();
        clearScreenShare();
        syncLayout(-1, null, null);
    }

    public boolean isSpotlightStarted() {
        return !TextUtils.isEmpty(spotlightStarter) && !TextUtils.isEmpty(spotlightVictim);
    }

    /**
     * Passing null or an empty id for either argument leaves isSpotlightStarted false.
     */
    public void startSpotlight(String starter, String victim) {
        spotlightStarter = starter;
        spotlightVictim = victim;
    }

    public void stopSpotlight() {
        spotlightStarter = "";
        spotlightVictim = "";
    }

    public boolean isUserInGlobalChairmanGroup(String userId) {
        // Compares whole ids, so "1" does not match when only "12" is present.
        return Arrays.asList(getOnlineAdminGroupMemberIds().split(",")).contains(userId);
    }

    public boolean isLayoutSynced() {
        // True if either stream is set. The gallery overload, which sets only the sub stream,
        // therefore also counts as synced.
        return !TextUtils.isEmpty(mainVideoStream) || !TextUtils.isEmpty(subVideoStream);
    }

    public boolean isUsingGallery() {
        return switchForm == 1;
    }

    public String getSpotlightVictim() {
        return spotlightVictim;
    }

    public boolean isSpotlightStarter(String userId) {
        // userId is the receiver of equals, so it must be non-null.
        return userId.equals(spotlightStarter);
    }

    public boolean isSpotlightVictim(String userId) {
        return userId.equals(spotlightVictim);
    }

    /**
     * Normal form: replaces both streams and resets switchForm to 0, so isUsingGallery turns
     * false.
     */
    public void syncLayout(int layoutMode, String videoA, String videoB) {
        this.layoutMode = layoutMode;
        mainVideoStream = videoA;
        subVideoStream = videoB;
        switchForm = 0;
    }

    /**
     * Gallery form: only the sub stream is replaced, and mainVideoStream keeps its previous value.
     */
    public void syncLayout(int layoutMode, String videoSub) {
        this.layoutMode = layoutMode;
        subVideoStream = videoSub;
        switchForm = 1;
    }

    public RemoteGuidanceInformation getRemoteGuidanceInfo() {
        return mRemoteGuidanceInfo;
    }

    /**
     * isChecked turns the countdown on or off. The starter, victim and duration are stored even
     * when it is off.
     */
    public void setCountDownTalking(String chairmanId, boolean isChecked, String victim, long durationInMs) {
        countdownStarter = chairmanId;
        countDownTalking = isChecked;
        victimCountdown = victim;
        countdownTimeRemain = durationInMs;
    }

    public boolean isCountDownTalking() {
        return countDownTalking;
    }

    public boolean isVictimCountdownTalking(String victim) {
        // Precondition: setCountDownTalking must first have stored a non-null victim, because
        // victimCountdown starts null.
        return victimCountdown.equals(victim);
    }

    public long getCountdownTimeRemain() {
        return countdownTimeRemain;
    }

    /**
     * setVideoStreamSize does not check the range. Any value other than 0 or 1 makes both
     * isUsingNormalVideoStream and isUsingSmallVideoStream false.
     */
    private int videoStreamSize;// 0 -> normal; 1 -> small;
    public boolean isUsingNormalVideoStream() {
        return videoStreamSize == 0;
    }

    public boolean isUsingSmallVideoStream() {
        return videoStreamSize == 1;
    }

    public void setVideoStreamSize(int streamSize) {
        videoStreamSize = streamSize;
    }

    public boolean isSameUsingVideoStreamSize(int streamSize) {
        return videoStreamSize == streamSize;
    }

    // ============================ end ============================

    private void logDebug(String st) {
        AppLog.debug("dcparticipant_manager > " + st);
    };

    public void onParticipantCountUpdate(int count) {
        // The count is stored before the event, so observers reading getParticipantCount see the
        // same number as "value".
        mParticipantCount = count;

        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_PARTICIPANTS_UPDATED);
        bundle.putInt("value", mParticipantCount);

        dispatchEvent(bundle);
    }

    public int getParticipantCount() {
        return mParticipantCount;
    }


    /**
     * A null array is ignored and no event is sent. Otherwise the array is kept by reference and
     * needs at least two rows: row 0 for widths and row 1 for heights.
     */
    public void setCameraSizes(int[][] cameraSizes) {
        if (cameraSizes == null) {
            return;
        }
        mCameraSizes = cameraSizes;

        Bundle bundle = new Bundle();
        bundle.putInt("event", EVENT_CAMERA_OPENED);
        String heights ="";
        String widths ="";
        // Each value is followed by a comma. Example: {{640,1280},{480,720}} gives widths
        // "640,1280," and heights "480,720,".
        for (int i = 0; i < mCameraSizes[0].length; i++) {
            widths += mCameraSizes[0][i] + ",";
        }
        bundle.putString("widths", widths);
        for (int i = 0; i < mCameraSizes[1].length; i++) {
            heights += mCameraSizes[1][i] + ",";
        }
        bundle.putString("heights", heights);
        AppLog.info("MMC setCameraSizes >>>>> \n" + widths + "\n" + heights);

        dispatchEvent(bundle);
    }

    public int[][] getCameraSizes() {
        return mCameraSizes;
    }


    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged must
     * come first. notifyObservers clears the flag again after it notifies.
     */
    private void dispatchEvent(Bundle bundle) {
        this.setChanged();
        notifyObservers(bundle);
    }

    public String getVideoCodec() {
        return mVideoCodec;
    }

    private String mVideoCodec;
    public void setVideoCodec(String codec) {
        mVideoCodec = codec;
    }

    public boolean isSupportChairmanControl() {
        return isSupportChairmanControl;
    }

    public void setSupportChairmanControl(boolean supportChairmanControl) {
        Log.e("meeting", "@setSupportChairmanControl " + supportChairmanControl);
        isSupportChairmanControl = supportChairmanControl;
    }

    public boolean isSupportSpeakerControl() {
        return isSupportSpeakerControl;
    }

    public void setSupportSpeakerControl(boolean supportSpeakerControl) {
        isSupportSpeakerControl = supportSpeakerControl;
    }

    public boolean supportCoChairman;
}
