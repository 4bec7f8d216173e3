package org.norlevan.ngn.model;

import java.io.Serializable;
import java.util.Observable;

import org.norlevan.ngn.media.NgnMediaType;

/**
 * One entry of the history: a call, or (in NgnHistorySMSEvent) a chat message. The database
 * stores the media type and status by their ordinals. Observers hear of an entry's changes.
 */
public class NgnHistoryEvent extends Observable implements Serializable, Comparable<NgnHistoryEvent> {
    private static final long serialVersionUID = 1L;

    public enum StatusType {
        Outgoing, Incoming, Missed, Failed, Cancelled, Draft, Sending, Sent, Delivered, Seen, Waiting, WaitingDownload
    }

    private final NgnMediaType mMediaType;
    protected String mRemoteParty;
    protected String mDisplayName;
    private StatusType mStatus = StatusType.Missed;
    private long mDBId = -1;
    private long mStartTime;
    private long mEndTime;
    private String mCallCode;
    private int mUploadPercent;
    private int mDownloadPercent;

    public NgnHistoryEvent(NgnMediaType mediaType, String remoteParty) {
        mMediaType = mediaType;
        mRemoteParty = remoteParty;
        mStartTime = System.currentTimeMillis();
        mEndTime = mStartTime;
    }

    /**
     * The user id of a party given as "sip:user@domain", "user@domain" or "user".
     */
    public static String getIdFromRemoteParty(String remoteParty) {
        if (remoteParty == null) {
            return "";
        }
        String id = remoteParty.startsWith("sip:") ? remoteParty.substring(4) : remoteParty;
        int at = id.indexOf('@');
        return at >= 0 ? id.substring(0, at) : id;
    }

    /** Older first (BurnManager's burn queue is ordered so); distinct events never compare equal. */
    @Override
    public int compareTo(NgnHistoryEvent other) {
        int byTime = Long.compare(mStartTime, other.mStartTime);
        return byTime != 0 || this == other ? byTime : Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public boolean isCallEvent() {
        return NgnMediaType.isAudioVideoType(mMediaType);
    }

    /**
     * A call whose remote party is a meeting server (MCU) rather than a person.
     */
    public boolean isMeetingEvent() {
        return isCallEvent() && getIdFromRemoteParty(mRemoteParty).toLowerCase().contains("mcu");
    }

    public String getRemoteParty() {
        return mRemoteParty;
    }

    public void setRemoteParty(String remoteParty) {
        mRemoteParty = remoteParty;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public StatusType getStatus() {
        return mStatus;
    }

    public void setStatus(StatusType status) {
        mStatus = status;
    }

    public long getDBId() {
        return mDBId;
    }

    public void setDBId(long id) {
        mDBId = id;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long time) {
        mStartTime = time;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long time) {
        mEndTime = time;
    }

    public String getCallCode() {
        return mCallCode;
    }

    public void setCallCode(String callCode) {
        mCallCode = callCode;
    }

    public int getUploadPercent() {
        return mUploadPercent;
    }

    public void setUploadPercent(int percent) {
        mUploadPercent = percent;
    }

    public int getDownloadPercent() {
        return mDownloadPercent;
    }

    public void setDownloadPercent(int percent) {
        mDownloadPercent = percent;
    }
}
