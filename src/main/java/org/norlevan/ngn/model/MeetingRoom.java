/*
 * Turns one JSON room-state message into public fields read by the rest of the app. parse reads
 * the room flags and key members, then hands member_states and guest_states to parseParticipants,
 * which for each entry calls parseParticipantInfo for device states and parseStreams for its media
 * streams. Streams from every participant land in the shared streams list and the screen share in
 * screenShareStream, while activeCount and videoStreamCount add up across both participant lists.
 * parse never resets these lists or counters, so a second call on the same instance adds to what
 * the first left.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.utils.StringUtil;

import app.engine.SessionManager;

public class MeetingRoom {
    public int policy = 0;
    public String chairman = "";
    public String experts = "";
    public String coChairmans = "";
    public long timestamp = 0;
    public long meetingStartTime = 0;
    public boolean hasKeyMembers;
    public boolean noVideo = false;
    public boolean closeAllCameras;
    public boolean muteAllMicrophones;
    /**
     * Filled with the non-gateway entries of member_states; guest entries go to guests instead.
     */
    public List participants = new ArrayList();
    public JSONObject roomExtra;
    public String recordingSetting = "";
    public String screenSharingSetting = "";
    public String subscribeId = "";
    public String waitingRoom = "";
    public boolean selfIsChairman;
    public String originalChairman = "";
    /**
     * Whole seconds, truncated: 90500 ms left gives 90.
     */
    public long countdownSeconds = 0;
    public String countdownVictim;
    public boolean hasCountdown;
    /**
     * Null unless the message has a guest_states key.
     */
    public List guests;
    public int videoStreamCount;
    public boolean selfMember;

    /**
     * Null until the first stream is added; parseStreams uses addFirst, so streams end up in
     * reverse order of parsing.
     */
    public LinkedList streams;

    /**
     * The last screen share stream parsed from any participant; earlier ones are replaced.
     */
    public ParticipantStreamInfo screenShareStream;
    /**
     * Counts status 1 entries in both the member and guest lists, polycom gateways included, since
     * they are counted before being filtered out.
     */
    public int activeCount;
    /**
     * cameraOn, microphoneOn and selfMember describe the session's current user, taken from
     * whichever participant entry has that id.
     */
    public boolean cameraOn;
    public boolean microphoneOn;
    public String preferCodecs = "";

    public MeetingRoom() {
    }

    // "countdown" comes either as an array keyed by the victim id or as a plain object
    private void parseCountdown(JSONObject data) {
        this.hasCountdown = data.has("countdown");

        if (this.hasCountdown) {
            try {
                JSONArray countdownList = data.optJSONArray("countdown");
                if (countdownList != null && countdownList.length() > 0) {
                    JSONObject countdown = countdownList.getJSONObject(0);

                    // Only the first key the iterator returns is taken as the victim id; e.g.
                    // [{"u1":[{"remain_in_milisecond":45000}]}] gives victim u1 and 45 seconds.
                    Iterator iterator = countdown.keys();
                    if (iterator.hasNext()) {
                        countdownVictim = (String) iterator.next();
                    }

                    if (!TextUtils.isEmpty(countdownVictim)) {
                        JSONArray countdownArray = countdown.optJSONArray(countdownVictim);
                        if (countdownArray != null && countdownArray.length() > 0) {
                            JSONObject victimCountdown = countdownArray.getJSONObject(0);

                            long remain_in_ms = victimCountdown.optLong("remain_in_milisecond", 0);

                            countdownSeconds = remain_in_ms / 1000;
                        } else {
                            this.hasCountdown = false;
                        }
                    } else {
                        this.hasCountdown = false;
                    }
                } else {
                    // In the object form a missing countdown object leaves hasCountdown true with
                    // the previous victim and seconds; an empty array clears it.
                    JSONObject countdownObject = data.optJSONObject("countdown");

                    if (countdownObject != null) {
                        countdownVictim = countdownObject.optString("victim", "");

                        long remain_in_ms = countdownObject.optLong("remain_in_milisecond", 0);

                        countdownSeconds = remain_in_ms / 1000;
                    } else if (countdownList != null) {
                        this.hasCountdown = false;
                    }
                }

            } catch (JSONException e) {
                // A first array element that is not an object lands here and clears the countdown.
                hasCountdown = false;
                Log.e("mysync", "Parsing got exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries are matched by type case-insensitively and only state 1 counts as on; a missing
     * state leaves camera and microphone off but recording, screen sharing and speaker on. Unknown
     * types are ignored, a later entry of the same type overwrites an earlier one, and a malformed
     * entry is logged and skipped.
     */
    private void parseParticipantInfo(JSONArray info, Participant participant) {
        if (info == null) return;

        int i = 0;
        JSONObject infoObject;

        for (i = 0; i < info.length(); i++) {
            try {
                infoObject = info.getJSONObject(i);

                if ("camera".equalsIgnoreCase(infoObject.optString("type", ""))) {
                    participant.cameraOn = infoObject.optInt("state", 0) == 1;
                    participant.cameraSender = infoObject.optString("sender", "");
                } else if ("microphone".equalsIgnoreCase(infoObject.optString("type", ""))) {
                    participant.microphoneOn = infoObject.optInt("state", 0) == 1;
                    participant.microphoneSender = infoObject.optString("sender", "");
                } else if ("recording".equalsIgnoreCase(infoObject.optString("type", ""))) {
                    participant.recordingOn = infoObject.optInt("state", 1) == 1;
                } else if ("screensharing".equalsIgnoreCase(infoObject.optString("type", ""))) {
                    participant.screenSharingOn = infoObject.optInt("state", 1) == 1;
                } else if ("speaker".equalsIgnoreCase(infoObject.optString("type", ""))) {
                    participant.speakerOn = infoObject.optInt("state", 1) == 1;
                }
            } catch (JSONException e) {
                Log.e("mysync", "Error parsing participant info: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void parseParticipants(JSONArray members, List participants) {
        if (members == null) return;

        // Self detection uses the session's current user id, not the userId passed to parse.
        String userId = SessionManager.getInstance().getCurrentUserId();

        int len = members.length();
        JSONObject member;
        Participant participant;
        for (int i = 0; i < len; i++) {
            try {
                member = members.getJSONObject(i);

                String userGroup   = member.optString("user_group", "");
                String target      = member.optString("target", "");
                participant = new Participant(target, userGroup);
                // Status 1 means active and 2 disconnected; any other value leaves both false.
                participant.active = member.optInt("status", 0) == 1;
                participant.disconnected = member.optInt("status", 0) == 2;
                participant.userProperties = member.optString("user_properties", "");
                this.activeCount += participant.active ? 1 : 0;

                parseParticipantInfo(member.optJSONArray("info"), participant);

                // If the current user appears in both lists, the guest entry, parsed last, wins,
                // and selfMember is then false.
                if (userId.equals(target)) {
                    cameraOn = participant.cameraOn;
                    microphoneOn = participant.microphoneOn;
                    selfMember = participant.isMember();
                }

                // Streams are parsed before the gateway check, so a polycom gateway's listed
                // streams still reach streams and videoStreamCount even though the gateway itself
                // is left out of the list.
                parseStreams(member.optJSONArray("streams"), participant);

                if (!participant.isPolycomGateway()) {
                    participants.add(participant);
                }
            } catch (JSONException e) {
                Log.e("mysync", "Error parsing participant: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void parseStreams(JSONArray streams, Participant participant) {
        // A participant without a streams array gets a placeholder audiovideo stream whose id is
        // its own target, with state "0"; only active non-gateway participants get one.
        if (streams == null) {

            if (!participant.isPolycomGateway() && participant.active) {
                ParticipantStreamInfo streamInfo = ParticipantStreamInfo.create(participant.target, participant.target);

                if (this.streams == null) {
                    this.streams = new LinkedList();
                }

                this.streams.addFirst(streamInfo);
            }

            return;
        }

        int j = 0;
        JSONObject stream_item;
        for (j = 0; j < streams.length(); j++) {
            try {
                stream_item = streams.getJSONObject(j);
                String streamId = stream_item.optString("stream_id", "");
                String parentId = stream_item.optString("parent_id", "");
                String streamType = stream_item.optString("stream_type", "");
                String value = stream_item.optString("value", "");
                // Size defaults to "normal", and the stream's state code is taken from "value".
                String size = stream_item.optString("size", "normal");

                ParticipantStreamInfo streamInfo = new ParticipantStreamInfo(participant.target, streamId, parentId, streamType, size, value);

                // polycom_info is URL-decoded, then Base64-decoded with the default flags, and the
                // text becomes an NgnContact; any failure is printed and the stream is kept
                // without a contact.
                if (stream_item.has("polycom_info")) {
                    try {
                        String polycom_info = StringUtil.urlDecode(stream_item.optString("polycom_info", ""));

                        byte[] decoded = android.util.Base64.decode(polycom_info, 0);
                        String decodedValue = new String(decoded);

                        NgnContact contact = new NgnContact(decodedValue);
                        streamInfo.setContact(contact);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                // Only screen share and audiovideo streams are kept; a stream of another type
                // still adds to videoStreamCount when its state has video.
                if (streamInfo.isScreenShare()) {
                    screenShareStream = streamInfo;
                } else if (streamInfo.isAudioVideo()) {
                    if (this.streams == null) {
                        this.streams = new LinkedList();
                    }

                    this.streams.addFirst(streamInfo);
                }

                // States "2" and "3" count as video.
                this.videoStreamCount += streamInfo.hasVideo() ? 1 : 0;
            } catch (JSONException e) {
                Log.e("mysync", "Error parsing participant streams: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void parse(String jsonData, String userId) {
        try {
            JSONObject data                 = new JSONObject(jsonData);

            this.policy                     = data.optInt("policy", 0);
            this.timestamp                  = data.optLong("timestamp", 0);
            this.meetingStartTime           = data.optLong("meeting_start_time", 0);
            // Only the string "1" turns these flags on; a missing key reads as "0".
            this.noVideo                    = data.optString("no_video", "0").equals("1");
            // The top-level chairman becomes originalChairman; key_members may override it.
            this.originalChairman           = data.optString("chairman", "");
            this.experts                    = data.optString("experts", "");
            this.closeAllCameras            = data.optString("close_all_cameras", "0").equals("1");
            this.muteAllMicrophones         = data.optString("mute_all_microphones", "0").equals("1");
            this.recordingSetting           = data.optString("recording_setting", "");
            this.screenSharingSetting       = data.optString("screensharing_setting", "");
            this.waitingRoom                = data.optString("waiting_room", "");
            this.subscribeId                = data.optString("subscribe_id", "");
            this.preferCodecs               = data.optString("prefer_codecs", "");

            if (data.has("key_members")) {
                this.hasKeyMembers = true;

                // getJSONObject throws if key_members is not an object, which ends parse before
                // any participant is read.
                JSONObject key_members      = data.getJSONObject("key_members");

                this.originalChairman       = key_members.optString("original_chairman", this.originalChairman);
                this.experts                = key_members.optString("experts", this.experts);
                this.chairman               = key_members.optString("chairman", "");
                // co_chairmans defaults to empty; for " a , b " the trim and split below give
                // ["a", "b"], so userId "b" counts as chairman.
                this.coChairmans            = key_members.optString("co_chairmans", "");

                // The co-chairmen are a comma-separated list of ids, and with noVideo set nobody
                // counts as chairman.
                this.selfIsChairman = !this.noVideo && (Arrays.asList(this.coChairmans.trim().split("\\s*,\\s*")).contains(userId) || this.chairman.equals(userId));
            } else {
                // Without key_members the chairman is the top-level one.
                this.chairman           = this.originalChairman;
                this.selfIsChairman     = !this.noVideo && (this.chairman.equals(userId));
            }

            JSONArray memberStates = data.optJSONArray("member_states");
            parseParticipants(memberStates, participants);

            if (data.has("guest_states")) {
                this.guests = new ArrayList();
                JSONArray guestStates = data.optJSONArray("guest_states");
                parseParticipants(guestStates, this.guests);
            }

            // room_extra is read as text and parsed again; an invalid value throws and skips the
            // countdown step.
            String roomExtra = data.optString("room_extra", "");

            if (!TextUtils.isEmpty(roomExtra)) {
                this.roomExtra = new JSONObject(roomExtra);
            }

            parseCountdown(data);
        } catch (JSONException e) {
            // Any JSONException stops parse at that step; fields already set keep their new
            // values.
            Log.e("mysync", "Parsing got exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * An inner (non-static) class, so it is created through a MeetingRoom instance. Speaker,
     * recording and screen sharing default on, matching the defaults in parseParticipantInfo.
     */
    public class Participant {
        public boolean active;
        public boolean disconnected;
        public boolean cameraOn;
        public boolean microphoneOn;
        public boolean speakerOn = true;
        public boolean recordingOn = true;
        public boolean screenSharingOn = true;
        public String target;
        public String userGroup;
        public String userProperties;
        public String cameraSender;
        public String microphoneSender;

        /**
         * True when no camera sender is given or the sender is the participant itself.
         */
        public boolean isSenderSelf() {
            return TextUtils.isEmpty(this.cameraSender) || this.cameraSender.equals(this.target);
        }

        public boolean isGuest() {
            return this.userGroup.equals("guest");
        }

        public boolean isMember() {
            return this.userGroup.equals("member");
        }

        public boolean isMicrophoneSenderSelf() {
            return TextUtils.isEmpty(this.microphoneSender) || this.microphoneSender.equals(this.target);
        }

        /**
         * The userGroup comparisons are case-sensitive: "polycomGateway", "guest" and "member".
         */
        public boolean isPolycomGateway() {
            return this.userGroup.equals("polycomGateway");
        }

        public Participant(String target, String userGroup) {
            this.target = target;
            this.userGroup = userGroup;
        }
    }
}
