/*
 * Describes one media stream of a participant: its type (screenshare or audiovideo), its size
 * (normal or small, linked through parentId), a state code and a close reason. The state is a
 * string code with an audio bit and a video bit: "0" none, "1" audio, "2" video, "3" both.
 * updateState writes it from two booleans and hasVideo reads the video bit back. isDifferentState
 * compares the stored values with an incoming update to decide whether the update differs in the
 * ways it tracks.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;

import org.norlevan.ngn.sip.AvCallSession;

import app.engine.SessionManager;

public class ParticipantStreamInfo {
    public String participantId;
    public String streamId;
    public String streamType;
    public String state;
    public String closeReason = "";
    public String statusDetail = "";
    public String parentId;
    public String size;
    public String description = "";
    public boolean active = true;
    private String streamMode = "1";
    /**
     * MeetingRoom sets it from decoded polycom_info; isH323 is false while it is null.
     */
    private NgnContact contact;

    public static String screenShareType = "screenshare";
    public static String audioVideoType = "audiovideo";
    public static String normalSize = "normal";
    public static String smallSize = "small";
    public static String destroyedReason = "destroyed";
    public static String noneState = "0";
    public static String audioOnlyState = "1";
    public static String videoOnlyState = "2";
    public static String audioVideoState = "3";

    /**
     * A placeholder with no parent, audiovideo type, normal size and state "0"; MeetingRoom passes
     * the participant id as streamId, which makes isOwnVideo true.
     */
    public static ParticipantStreamInfo create(String participantId, String streamId) {
        return new ParticipantStreamInfo(participantId, streamId, "", audioVideoType, normalSize, noneState);
    }

    public void setStreamMode(String streamMode) {
        this.streamMode = streamMode;
    }

    public NgnContact getContact() {
        return contact;
    }

    /**
     * Sets the audio bit from hasAudio and keeps the current video bit: state "2" with hasAudio
     * true becomes "3".
     */
    public void updateVideoState(boolean hasAudio) {
        updateState(hasAudio, hasVideo());
    }

    public String describe() {
        return "Stream: " + this.participantId +", "+this.streamId + ", " + this.streamType + ", "+this.state + ", " + this.closeReason + ", " + this.parentId + ", " + this.isH323();
    }

    public void setContact(NgnContact contact) {
        this.contact = contact;
    }

    public String getParentId() {
        return this.parentId;
    }

    public boolean hasVideo() {
        return this.state.equals(videoOnlyState) || this.state.equals(audioVideoState);
    }

    private boolean hasVideoState(String newState) {
        return newState.equals(videoOnlyState) || newState.equals(audioVideoState);
    }

    private boolean isScreenShareType(String shareType) {
        return shareType.equals(screenShareType);
    }

    /**
     * Compares against the session's current user id, unlike isOwnVideo, which compares streamId
     * with participantId.
     */
    public boolean isOwnStream() {
        return SessionManager.getInstance().getCurrentUserId().equals(participantId);
    }

    /**
     * The participant's main stream: audiovideo, streamId equal to participantId, and not small.
     */
    public boolean isOwnVideo() {
        return this.isAudioVideo() && this.streamId.equals(this.participantId) && !this.isSmall();
    }

    /**
     * Shown when it is a main own stream or any small stream.
     */
    public boolean isDisplayed() {
        return isOwnVideo() || this.isSmall();
    }

    public boolean isAudioVideo() {
        return this.streamType.equals(audioVideoType);
    }

    public boolean isH323() {
        return this.contact != null && this.contact.getType() == NgnContact.Type.H323;
    }

    public boolean hasParentId() {
        return !TextUtils.isEmpty(this.parentId);
    }

    public boolean isScreenShare() {
        return this.streamType.equals(screenShareType);
    }

    public boolean isSmall() {
        return smallSize.equals(this.size);
    }

    public boolean hasNoState() {
        return this.state.equals(noneState);
    }

    /**
     * Both "destroyed" and "waiting_room_state" count as closed; an empty reason does not.
     */
    public boolean isClosed() {
        return closeReason.equals(destroyedReason) || "waiting_room_state".equals(closeReason);
    }

    public boolean isClosedState(String newClosedReason) {
        return destroyedReason.equals(newClosedReason) || "waiting_room_state".equals(newClosedReason);
    }

    /**
     * Small streams and streams whose id differs from the participant id both count as remote.
     */
    public boolean isRemoteStream() {
        return !this.isScreenShare() && !this.isOwnVideo();
    }

    /**
     * Always true when either the stored or the incoming type is screenshare. For audiovideo it is
     * true only when the video bit or the closed status flips: stored "1" with new state "3" gives
     * true, but "1" to "0" gives false, since the audio bit is ignored. Other types give false.
     * logWriter is used before any check, so it must not be null.
     */
    public boolean isDifferentState(String shareType, String newState, String newClosedReason, AvCallSession.CallLogWriter logWriter) {
        logWriter.log("PSI @isDifferentParticipantStreamState isScreenShareStream ?" + this.isScreenShare()
                + " shareType ? " + this.isScreenShareType(shareType)
                + " isParticipantsStream ? " + this.isAudioVideo()
                + " hasVideo ? " + this.hasVideo()
                + " hasVideo(newState) ? " + this.hasVideoState(newState)
                + " reasonStreamClosed empty ? " + TextUtils.isEmpty(closeReason)
                + " newReason empty ? " + TextUtils.isEmpty(newClosedReason));

        return this.isScreenShare() || this.isScreenShareType(shareType) ||
                (
                        this.isAudioVideo() && (
                                (this.hasVideo() && !this.hasVideoState(newState)) ||
                                        (!this.hasVideo() && this.hasVideoState(newState)) ||
                                        (this.isClosed() && !this.isClosedState(newClosedReason)) ||
                                        (!this.isClosed() && this.isClosedState(newClosedReason))
                        )
                );
    }

    /**
     * Maps (audio, video) to "3", "1", "2" or "0", checked in that order.
     */
    public void updateState(boolean hasAudio, boolean hasVideo) {
        if (hasAudio && hasVideo) {
            this.state = audioVideoState;
        } else if (hasAudio && !hasVideo) {
            this.state = audioOnlyState;
        } else if (!hasAudio && hasVideo) {
            this.state = videoOnlyState;
        } else {
            this.state = noneState;
        }
    }

    /**
     * Overwrites all five values as given, without checking them.
     */
    public void updateDetails(String streamType, String size, String state, String closeReason, String statusDetail) {
        this.streamType = streamType;
        this.size = size;
        this.state = state;
        this.closeReason = closeReason;
        this.statusDetail = statusDetail;
    }

    /** The linked stream of the other size (small and normal are linked through parentId). */
    public String getRelativeStreamId() {
        return getParentId();
    }

    /** A normal-size stream; the small ones are its previews. */
    public boolean isPrimary() {
        return !isSmall();
    }

    public boolean isAudioOnly() {
        return audioOnlyState.equals(this.state);
    }

    /** Keeps the audio bit and sets the video bit off (mute) or on. */
    public void setVideoMuted(boolean mute) {
        // E.g. state "3" muted gives hasAudio true and updateState(true, false), so "1"; unmuting
        // "0" gives "2".
        boolean hasAudio = audioOnlyState.equals(this.state) || audioVideoState.equals(this.state);
        updateState(hasAudio, !mute);
    }

    public void markDestroyed() {
        this.closeReason = destroyedReason;
    }

    public void clearReason() {
        this.closeReason = "";
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public ParticipantStreamInfo(String participantId, String streamId, String parentId, String streamType, String size, String state) {
        this.participantId = participantId;
        this.streamId = streamId;
        this.parentId = parentId;
        this.streamType = streamType;
        this.size = size;
        this.state = state;
    }
}
