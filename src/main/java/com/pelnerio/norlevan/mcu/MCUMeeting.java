/*
 * Holds the state of one conference meeting: identity, schedule, password flags, participant list
 * and a string map of extra options, most of which are read back as "1"/"0" switches. Extras
 * arrive as JSON through setExtra or one at a time through addExtra, and typed getters such as
 * isHostVideoOn or getExtraModeIndex interpret them when called. Changes to policy and duration
 * are broadcast to Observable observers as a Bundle whose "event" entry names the key. Meetings
 * sort by scheduled date, so date must be set before comparing them or calling setServerTimestamp.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;

import app.notification.NotificationEngine;
import app.settings.UserAccount;
import service.ContactDirectory;

public class MCUMeeting extends Observable implements Comparable<MCUMeeting>, Serializable {

    private static final long serialVersionUID = 1L;
    public static final int MEETING_DURATION_UNLIMITED = 311040000;
    /**
     * 3600 for the compact edition and 14400 otherwise; createStartNowMeeting uses it as the
     * starting duration.
     */
    public static final int DEFAULT_MCU_DURATION = NgnProject.isCompactEdition() ? 1 * 60 * 60 : 4 * 60 * 60;
    public static final String KEY_MEETING_POLICY = "POLICY";
    public static final String KEY_MEETING_DURATION = "DURATION";
    public static final String KEY_MEETING_TIMESTAMP = "TIMESTAMP";
    public static final String KEY_MEETING_WATERMARK_TYPE = "watermark_type";
    public static final String KEY_ATTENDEES_VIDEO = "attendees_video";
    public static final String KEY_ATTENDEES_AUDIO = "attendees_audio";
    public static final String KEY_HOST_VIDEO = "host_video";
    public static final String KEY_EDUCATION = "education";
    public static final String KEY_GUEST_ROLE = "guest_role";

    private String mcuId = "";
    private String id = "";
    private String chairmanId = "";
    private String title = "";
    private String description = "";
    private String password = "";
    private String encryptedPassword = "";
    private String tag = "";
    private long createdTime = 0;
    private Date date;
    private int duration = 0;

    private int policy = 1;
    private Status status;
    /**
     * Elapsed time since the scheduled date; setServerTimestamp sets it and each increasePassTime
     * call adds 1000.
     */
    private long passedTimeInMilliseconds = 0;
    private boolean isMember = false;
    private boolean isChairman = false;
    private boolean requirePassword;
    private boolean matchedPassword;
    private boolean isElearning;
    private String partiesSequence = "";
    private boolean audioOnly;
    private String dorvoRiaName;
    private boolean supportedRemoteGuidance;
    /**
     * Free-form options keyed by string; the switch-style options are stored as "1" or "0", and
     * anything else, including a missing key, reads as off.
     */
    private Map<String, String> mBundleExtra = new HashMap<>();
    private MCUMeetingParticipantList participants;

    private MeetingManagerCenter meetingManagerCenter;

    public MCUMeeting(String title, String description) {
        this.title = title;
        this.description = description;
        participants = new MCUMeetingParticipantList();
        meetingManagerCenter = new MeetingManagerCenter();
    }

    public MCUMeeting(String title, String description, String encryptedPassword, String password) {
        this.title = title;
        this.description = description;
        this.password = password;
        this.encryptedPassword = encryptedPassword;
        participants = new MCUMeetingParticipantList();
        meetingManagerCenter = new MeetingManagerCenter();
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set, and it clears the flag after notifying.
     */
    private void postEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("event", eventName);

        setChanged();
        notifyObservers(bundle);
    }

    /**
     * Builds an ongoing meeting that starts at the next whole minute, e.g. at 10:15:42 the date
     * becomes 10:16:00. The created time is the same instant, and the host video, attendee video
     * and attendee microphone extras are set to "1".
     */
    public static MCUMeeting createStartNowMeeting() {
        MCUMeeting m = new MCUMeeting("", "");
        m.setDuration(DEFAULT_MCU_DURATION);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        m.setDate(c.getTime());
        m.setCreatedTime(c.getTimeInMillis());
        m.setStatus(Status.Ongoing);
        m.setHostVideoOn(true);
        m.setAttendeesVideoOn(true);
        m.setAttendeesMicrophoneOn(true);
        return m;
    }

    public void addExtra(String key, String value) {
        mBundleExtra.put(key, value);
    }

    public boolean amIChairman() {
        return isChairman;
    }

    public boolean amIMember() {
        return isMember;
    }

    public boolean getAudioOnly() {
        return audioOnly;
    }

    public String getChairmanId() {
        return chairmanId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public Map<String, String> getExtra() {
        return mBundleExtra;
    }

    /**
     * Maps the "mode" extra to an index: normal 0, auditor 2, onlyvoice 3, onlyvideo 4. Any other
     * or missing mode falls back to the audioOnly flag, which gives 1 when audio only and 0
     * otherwise, so index 1 is only reached through that fallback.
     */
    public int getExtraModeIndex() {
        try {
            String mode = mBundleExtra.get("mode");
            if ("normal".equals(mode)) {
                return 0;
            } else if ("onlyvoice".equals(mode)) {
                return 3;
            } else if ("onlyvideo".equals(mode)) {
                return 4;
            } else if ("auditor".equals(mode)) {
                return 2;
            }
        } catch (Exception e) {
        }

        return this.audioOnly ? 1 : 0;
    }

    public String getId() {
        return id;
    }

    public String getMcuId() {
        return mcuId;
    }

    public String getDorvoRiaName() {
        return dorvoRiaName;
    }

    public MeetingManagerCenter getMeetingManagerCenter() {
        return meetingManagerCenter;
    }

    /**
     * Returns -1 when no list is attached, so callers can tell that case apart from an empty list,
     * which gives 0.
     */
    public int getParticipantNum() {
        if (participants == null) {
            return -1;
        }
        return participants.size();
    }

    public MCUMeetingParticipantList getParticipants() {
        return participants;
    }

    public String getPartiesSequence() {
        return partiesSequence;
    }

    public long getPassedTimeInMilliseconds() {
        return passedTimeInMilliseconds;
    }

    public String getPassword() {
        return password;
    }

    public int getPolicy() {
        return policy;
    }

    public Status getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A private deployment yields "ski" without looking at the extras. Otherwise a missing, empty
     * or "none" value becomes "none", and any other value is returned as stored.
     */
    public String getWatermarkTypeFromExtra() {
        if (UserAccount.getInstance().isPrivateDeployment()) {
            return "ski";
        }

        String watermarkType = mBundleExtra.get(KEY_MEETING_WATERMARK_TYPE);
        if ((!TextUtils.isEmpty(watermarkType)) && (!"none".equals(watermarkType))) {
            return watermarkType;
        }
        return "none";
    }

    public boolean hasKey(String key) {
        return mBundleExtra.containsKey(key);
    }

    public boolean hasRelationshipWithInspectionItem() {
        // Only the presence of a non-empty taskCode extra counts; its value is not checked.
        return !TextUtils.isEmpty(mBundleExtra.get("taskCode"));
    }

    public void increasePassTime() {
        passedTimeInMilliseconds += 1000;
    }

    public boolean isAttendeesMicrophoneOn() {
        String v = this.mBundleExtra.get(KEY_ATTENDEES_AUDIO);
        return (!TextUtils.isEmpty(v)) && (v.equals("1"));
    }

    public boolean isAttendeesVideoOn() {
        String v = this.mBundleExtra.get(KEY_ATTENDEES_VIDEO);
        return (!TextUtils.isEmpty(v)) && (v.equals("1"));
    }

    public boolean isEducationMeeting() {
        String v = this.mBundleExtra.get(KEY_EDUCATION);
        return (!TextUtils.isEmpty(v)) && (v.equals("1"));
    }

    public boolean isElearningMeeting() {
        return isElearning;
    }

    public boolean isHostVideoOn() {
        String v = this.mBundleExtra.get(KEY_HOST_VIDEO);
        return (!TextUtils.isEmpty(v)) && (v.equals("1"));
    }

    public boolean isMeetingRemoteGuidance() {
        return supportedRemoteGuidance;
    }

    public boolean isPasswordMatched() {
        return matchedPassword;
    }

    public boolean isPasswordRequired() {
        return requirePassword;
    }

    /**
     * True for a simple or tile watermark type. The final private deployment check also makes it
     * true there, even though that path reports "ski".
     */
    public boolean isSupportMeetingWatermark() {
        boolean supportFlag = false;

        try {
            String watermarkType = getWatermarkTypeFromExtra();
            if (("simple".equals(watermarkType)) || ("tile".equals(watermarkType))) {
                supportFlag = true;
            }
        } catch (Exception e) {
        }

        return supportFlag || (UserAccount.getInstance().isPrivateDeployment());
    }

    public boolean isSupportWaitingRoomMode() {
        String v = this.mBundleExtra.get("waiting_room_mode");
        return (!TextUtils.isEmpty(v)) && (v.equals("1"));
    }

    public void removeExtra(String key) {
        mBundleExtra.remove(key);
    }

    /**
     * Clears the existing participant list in place and swaps in a fresh MeetingManagerCenter.
     * participants must not be null here, or getParticipants().reset() throws.
     */
    public void reset() {
        getParticipants().reset();
        meetingManagerCenter = new MeetingManagerCenter();
    }

    public void setAttendeesMicrophoneOn(boolean enabled) {
        addExtra(KEY_ATTENDEES_AUDIO, enabled ? "1" : "0");
    }

    public void setAttendeesVideoOn(boolean enabled) {
        addExtra(KEY_ATTENDEES_VIDEO, enabled ? "1" : "0");
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setChairmanId(String chairmanId) {
        this.chairmanId = chairmanId;
        // chairmanId must be non-null, since equals is called on it; isChairman is only ever set
        // to true here.
        if (chairmanId.equals(NotificationEngine.getInstance().getUserIdentity())) {
            this.isChairman = true;
        }
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setElearning(boolean elearning) {
        isElearning = elearning;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Remote guidance support is switched on by every call, even for null or empty input. The JSON
     * object's keys are merged into the existing extras, overwriting equal keys and keeping the
     * others, and remote_control and expert are skipped. A parse error in the constructor adds
     * nothing, while a failure on a later key keeps the keys already copied.
     */
    public void setExtra(String extra) {
        supportedRemoteGuidance = true;
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject o = new JSONObject(extra);
                Iterator<String> keys = o.keys();
                //(\u8FDC\u7A0B\u534F\u52A9,\u4E13\u5BB6\u4F1A\u8BAE)
                while (keys.hasNext()) {
                    String key = keys.next();

                    if ((key.equals("remote_control")) || (key.equals("expert"))) {
                        continue;
                    }
                    addExtra(key, o.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setHostVideoOn(boolean enabled) {
        addExtra(KEY_HOST_VIDEO, enabled ? "1" : "0");
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMcuId(String mcuId) {
        this.mcuId = mcuId;
    }

    public void setDorvoRiaName(String dorvoRiaName) {
        this.dorvoRiaName = dorvoRiaName;
    }

    public void setMeetingRemoteGuidance(boolean remoteGuidance) {
        this.supportedRemoteGuidance = remoteGuidance;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public void setParticipantList(MCUMeetingParticipantList participants) {
        this.participants = participants;
    }

    /**
     * Stores the raw string and also appends one participant per comma-separated entry, trimmed
     * and looked up in the contact directory. Empty entries are skipped, so "a, b,,c" gives
     * lookups for a, b and c. The list is created if absent, and participants already in it stay.
     */
    public void setPartiesSequence(String partiesSequence) {
        this.partiesSequence = partiesSequence;
        if (!TextUtils.isEmpty(partiesSequence)) {
            ContactDirectory contactDirectory = NotificationEngine.getInstance().getContactDirectory();
            String[] resources = partiesSequence.split(",");
            for (String resource : resources) {
                if (!TextUtils.isEmpty(resource)) {
                    NgnContact contact = contactDirectory.findContact(resource.trim());
                    if (participants == null) {
                        participants = new MCUMeetingParticipantList();
                    }
                    participants.addParticipant(new MCUMeetingParticipant(contact));
                }
            }
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordMatched(boolean matchedPassword) {
        this.matchedPassword = matchedPassword;
    }

    public void setPasswordRequire(boolean requirePassword) {
        this.requirePassword = requirePassword;
    }

    /**
     * Each call notifies observers with event POLICY, even when the value is unchanged.
     */
    public void setPolicy(int policy) {
        this.policy = policy;
        postEvent(KEY_MEETING_POLICY);
    }

    /**
     * Elapsed time is server time minus the scheduled start. With date 10:16:00 and a server
     * timestamp of 10:20:00 the result is 240000. date must be set first, and a timestamp before
     * the start gives a negative value.
     */
    public void setServerTimestamp(long serverTimestamp) {
        this.passedTimeInMilliseconds = serverTimestamp - date.getTime();
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike setDuration, this also notifies observers with event DURATION.
     */
    public void updateDuration(int duration) {
        this.duration = duration;
        postEvent(KEY_MEETING_DURATION);
    }

    @Override
    public int compareTo(MCUMeeting another) {
        // Orders by scheduled date, earliest first; both meetings need a non-null date.
        return this.date.compareTo(another.date);
    }

    public enum Status {

        Cancelled(1000), History(2), Ongoing(1), Incoming(0);
        private int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * Only 0, 1 and 1000 have their own constants. Every other code, including 2 and unknown
         * values such as -1, maps to History.
         */
        public static Status fromCode(int code) {
            if (code == 0) {
                return Incoming;
            } else if (code == 1) {
                return Ongoing;
            } else if (code == 1000) {
                return Cancelled;
            } else {
                return History;
            }
        }

        public int getCode() {
            return code;
        }
    }
}
