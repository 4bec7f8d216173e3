/*
 * Builds outgoing SIP audio or audio-video sessions, for one-to-one calls and for MCU meetings,
 * and either dials them at once or opens the call screen with the session id. Every public entry
 * point funnels into createOutgoingCallInternal. That method reads the instance fields reasonCode,
 * subscribeId, extraHeaders, meeting and pendingCallSession, which the public methods set
 * beforehand. reasonCode picks the path: 477 continues a call, 488 retries a rejected one, 499
 * starts a meeting, and any other value is a fresh call. These fields stay set on the instance for
 * later calls.
 */
package app.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenGroupCall;

import org.json.JSONObject;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.norlevan.ngn.utils.NameFormatter;
import org.norlevan.ngn.utils.StringUtil;

import app.notification.AppContext;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import app.engine.SessionManager;
import app.settings.UserAccount;
import app.sip.SipAccount;

public class ConferenceCallMaker {

    /**
     * Zero means a fresh call; continueCall, retryCallNotAcceptable and startMeetingCall set 477,
     * 488 and 499, and nothing in this class resets it.
     */
    private int reasonCode = 0;
    /**
     * Passed to the session as its recall id only when reasonCode is 488 or 499; otherwise the
     * session gets an empty id.
     */
    private String subscribeId;
    private String remotePartyUri;

    /**
     * Added to each new session; placeCallForSession replaces it with the previous session's
     * headers, making sure they include X-No-Push.
     */
    private String extraHeaders = "";

    private Activity activity;

    /**
     * Logger of a previous session, handed to the next session so a continued call logs into the
     * same record; only continueCall sets it.
     */
    private AvCallSession.CallLogWriter pendingCallSession;

    /**
     * When set, the call targets a meeting: the self-call check is skipped, meeting flags are
     * copied onto the session, and ScreenGroupCall opens instead of ScreenAV.
     */
    private MCUMeeting meeting;

    public ConferenceCallMaker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the new session id. It returns -100 when another session is active and reasonCode is
     * neither 477 nor 499, and 0 when not logged in or when calling one's own uri outside a
     * meeting.
     */
    private int createOutgoingCallInternal(String mediaDestination, NgnMediaType mediaType) {
        remotePartyUri = NameFormatter.toUri(mediaDestination);

        AppLog.logCall("ConferenceMaker createOutgoingCallInternal to id= " + mediaDestination
                + ", media-type=" + mediaType.name()
                + ", mRemotePartyUri = " + remotePartyUri
                + ", reasonCode = " + reasonCode
                + ", mSubscribeId = " + subscribeId
        );

        if (AvCallSession.findActiveSession() != null) {
            // A continued call or a meeting start replaces the active session; a 488 retry or a
            // fresh call is refused while one exists.
            if (reasonCode == 477 || reasonCode == 499) {
                AvCallSession.releaseSession(AvCallSession.findActiveSession());
            } else {
                return -100;
            }
        }

        SipAccount sipAccount = NotificationEngine.getInstance().getSipAccount();

        if (!sipAccount.isLoggedIn()) {
            Toast.makeText(AppContext.getContext(), R.string.string_not_login, Toast.LENGTH_LONG)
                    .show();
            return 0;
        }

        if (meeting == null) {
            String myUri = sipAccount.getOwnUri();
            if (myUri.equals(remotePartyUri)) {
                Toast.makeText(AppContext.getContext(), R.string.string_warning_call_self, Toast.LENGTH_SHORT)
                        .show();
                return 0;
            }
        }

        // Recall when retrying or starting a meeting
        boolean makeRecall = reasonCode == 488 || reasonCode == 499;

        boolean needReconnect = reasonCode == 477;

        // Trace: continueCall sets 477, giving makeRecall false, needReconnect true and startNow
        // true, so the session dials at once with no screen. A fresh call (0) leaves all three
        // false and opens the screen.
        boolean startNow = (reasonCode == 488) || (reasonCode == 499) || (reasonCode == 477);


        // Make call
        final AvCallSession session = sipAccount.createOutgoingSession(remotePartyUri, mediaType);

        session.addExtraHeader(extraHeaders);
        session.setReconnecting(makeRecall);
        if (makeRecall) {
            session.requestRecall();
            session.setSubscribeId(subscribeId);  // set recall id
        } else {
            session.setSubscribeId("");
        }
        if (needReconnect) {
            session.requestReconnect();
        }

        // Set default states
        // AUTO_OPEN_EXTERNAL_CAMERA | OPEN_EXTERNAL_CAMERA_AS_NEW_STREAM
        // TURN_ON_CAMERA  | TURN_ON_MICROPHONE
        boolean autoFocus = SessionManager.getInstance().getPreferences().getBoolean("AUTO_OPEN_EXTERNAL_CAMERA", ConfigDefaults.autoOpenExternalCamera);
        boolean flashAvailable = SessionManager.getInstance().getPreferences().getBoolean("OPEN_EXTERNAL_CAMERA_AS_NEW_STREAM", false);
        boolean videoHeld = SessionManager.getInstance().getPreferences().getBoolean("TURN_ON_CAMERA", true);
        boolean externalCamera = SessionManager.getInstance().getPreferences().getBoolean("TURN_ON_MICROPHONE", true);

        // Each preference read above goes to the session setter in the same order;
        // AUTO_OPEN_EXTERNAL_CAMERA defaults to ConfigDefaults, OPEN_EXTERNAL_CAMERA_AS_NEW_STREAM
        // to false, and the other two to true.
        session.setAutoFocus(autoFocus);
        session.setFlashAvailable(flashAvailable);
        session.setVideoHeld(videoHeld);
        session.setExternalCamera(externalCamera);

        if (meeting != null) {
            // Each meeting key below drives two session flags: one true when the key exists at
            // all, the other true only when it exists and the meeting reports that feature on.
            session.setMeetingId(meeting.getId());

            // STARTING MEETING STATE
            // Waiting room
            session.setAudioStreamStopped(meeting.isSupportWaitingRoomMode());

            // Host video
            session.setMediaStopped(meeting.hasKey("host_video"));
            session.setRemoteVideoOn(meeting.hasKey("host_video") && meeting.isHostVideoOn());

            // Attendees video
            session.setLocalHold(meeting.hasKey("attendees_video"));
            session.setRemoteHold(meeting.hasKey("attendees_video") && meeting.isAttendeesVideoOn());

            // Attendees audio
            session.setHoldAudio(meeting.hasKey("attendees_audio"));
            session.setScreenShareOn(meeting.hasKey("attendees_audio")
                    && meeting.isAttendeesMicrophoneOn());
            // Prefer the encrypted password, fall back to the plain one
            String encryptedPassword = meeting.getEncryptedPassword();
            session.setDisplayName(TextUtils.isEmpty(encryptedPassword) ? meeting.getPassword() : encryptedPassword);

            UserProfile profile = UserAccount.getInstance().getAccountInfo();
            // User name, avatar and device go to the session as an encoded JSON string; if
            // building it throws, userProperties is left untouched and the call still proceeds.
            JSONObject json = new JSONObject();
            try {
                json.put("user_name", profile.getName());
                json.put("user_avatar", profile.getAvatar());
                json.put("user_device", "android");
                session.userProperties = StringUtil.encode(json.toString());
            } catch (Exception e) {
                // Ignore
            }
            // True only for accounts with inspection access joining a meeting tied to an
            // inspection item.
            session.setSharingScreen(UserAccount.getInstance().hasInspectionAccess()
                    && meeting.hasRelationshipWithInspectionItem());

        }

        // A continued call keeps the earlier logger; otherwise a new logger is created with the
        // meeting id and marked as a recall when makeRecall is true.
        if (pendingCallSession != null) {
            session.setLogger(pendingCallSession);
        } else {
            session.createStatusLogger(session.getMeetingId(), makeRecall);
        }
        // Start call
        if (startNow) {
            // Only the 477, 488 and 499 paths dial here; every other call opens the call screen
            // with the session id instead.
            session.makeCall();
        } else {
            // Show the call screen
            openConferenceScreen(this.activity, session, meeting);
        }

        // The long session id is narrowed to int for callers.
        return (int) session.getSessionId();
    }


    /**
     * Attaches the meeting to the session, then starts ScreenGroupCall for meetings or ScreenAV
     * otherwise, passing the session id under "session-id"; it always returns true.
     */
    private static boolean openConferenceScreen(Activity fromActivity, AvCallSession session, MCUMeeting meeting) {
        AppLog.logCall("ConferenceMaker openConferenceScreen > " +
                session.getSessionId() + ", " + session.getRemotePartyUri() + ", meeting ? " +
                (meeting == null ? "null" : meeting.getId()));
        final Bundle extras = new Bundle();
        extras.putLong("session-id", session.getSessionId());

        if (meeting != null) {
            session.setAttachedObject(meeting);
        }
        final Intent intent = new Intent(fromActivity, (meeting != null ? ScreenGroupCall.class : ScreenAV.class));
        intent.putExtras(extras);
        fromActivity.startActivity(intent);
        return true;
    }

    private int placeCallForSession(AvCallSession session){
        // Example: headers "" become "X-No-Push=1", "A=1" becomes "A=1;X-No-Push=1", and headers
        // already containing X-No-Push are kept as they are.
        extraHeaders = session.getExtraHeaders();

        if (TextUtils.isEmpty(extraHeaders)) {
            extraHeaders = "X-No-Push=1";
        } else if (!extraHeaders.contains("X-No-Push")) {
            extraHeaders = extraHeaders + ";X-No-Push=1";
        }
        // The previous session's media type and remote uri choose the route; any type other than
        // AudioVideo or Audio returns -200 without placing a call.
        NgnMediaType mediaType = session.getMediaType();
        if (mediaType == NgnMediaType.AudioVideo) {
            return callAudioVideo(session.getRemotePartyUri());
        } else if (mediaType == NgnMediaType.Audio) {
            return callAudio(session.getRemotePartyUri());
        }
        return -200;
    }

    /**
     * Sets 477 before routing, so the new session reconnects, dials at once and replaces any
     * active session; previousSession must have a logger, because it is written to immediately.
     */
    public int continueCall(final AvCallSession previousSession) {
        reasonCode = 477;
        pendingCallSession = previousSession.getLogger();
        pendingCallSession.log("\n\n ************** CONTINUE TO CALL AGAIN ************** \n\n");

        return placeCallForSession(previousSession);
    }

    public int callAudio(String mediaID) {
        int callId = createOutgoingCallInternal(mediaID, NgnMediaType.Audio);
        // The user is marked busy only for a fresh call that got a positive session id, not for
        // retries, continuations or meeting starts.
        if (callId > 0 && reasonCode != 477 && reasonCode != 488 && reasonCode != 499) {
            MeetingStatusTracker.getInstance().setUserBusy(true);
        }
        return callId;
    }

    public int callAudioVideo(String mediaID) {
        int callId = createOutgoingCallInternal(mediaID, NgnMediaType.AudioVideo);
        if (callId > 0 && reasonCode != 477 && reasonCode != 488 && reasonCode != 499) {
            MeetingStatusTracker.getInstance().setUserBusy(true);
        }
        return callId;
    }

    /**
     * Unlike 477 and 499, code 488 does not release an active session, so this returns -100 while
     * one remains.
     */
    public int retryCallNotAcceptable(final AvCallSession previousSession) {
        reasonCode = 488;
        return placeCallForSession(previousSession);
    }

    public void setSubscribeId(String mSubscribeId) {
        this.subscribeId = mSubscribeId;
    }

    /**
     * reasonCode is left as it is, so on a new instance (0) the call screen opens instead of
     * dialing; the meeting's MCU id is the destination.
     */
    public int joinMeeting(MCUMeeting meeting){
        this.meeting = meeting;
        return createOutgoingCallInternal(meeting.getMcuId(), NgnMediaType.AudioVideo);
    }

    /**
     * Code 499 releases any active session, sends subscribeId as the recall id and dials at once
     * without opening a screen.
     */
    public int startMeetingCall(MCUMeeting meeting){
        reasonCode = 499;
        this.meeting = meeting;
        return createOutgoingCallInternal(meeting.getMcuId(), NgnMediaType.AudioVideo);
    }
}
