package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.navigation.fragment.NavHostFragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.MeetingCommandFactory;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.model.UserIdentityCardInfo;
import com.pelnerio.norlevan.screen.fragment.camerax.CameraFragment;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.conference.ConferenceCallMaker;
import app.engine.SessionManager;
import app.util.AppFlags;
import app.notification.NotificationEngine;
import app.meeting.api.MeetingApi;
import replacement.appserver.AppServer;

/**
 * Calls and meetings through the app's own classes on the stand-ins: alice signs in (ScreenSignIn against the app
 * server's replacement, SIP through the doubango stand-in, whose media engine makes each call's
 * PeerConnectionFactory) and calls bob, a plain SIP peer on the stand-in, or takes his calls; ScreenAV shows the
 * call and its in-call commands reach bob as SIP MESSAGE bodies (the data channel is among the factory's native
 * methods, which do nothing here). A meeting made on the app server is joined: the stand-in's conference focus
 * answers and ScreenGroupCall holds the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private AppServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void trustChatServer() {
        // this machine trusts the chat server's certificate (.ci/xmpp-server.sh), as a device trusts its CAs
        System.setProperty("javax.net.ssl.trustStore", "/var/lib/facepro-xmpp/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void start() throws Exception {
        server = new AppServer(0);
        // the user has let the app use the camera and the microphone
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConferenceConfiguration.primaryLabels);
    }

    @After
    public void stop() throws Exception {
        for (AvCallSession s; (s = AvCallSession.findActiveSession()) != null; ) {
            s.hangup();
            AvCallSession.releaseSession(s);
        }
        Peer.stopAll();
        // the call screens go as Android ends them once they finish
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        SignedIn.signOut();
        idle();
        server.close();
    }

    /** Job 17: a video call from a contact's details connects to bob; an in-call command reaches him. */
    @Test
    public void videoCallFromContactDetailsConnects() throws Exception {
        Peer bob = new Peer("1002");
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        ScreenAV call = answered(bob, placeCall(contactDetails(home, "Bob Keller"), R.id.call_video));

        // an in-call command from alice's screen reaches bob as a SIP MESSAGE of the command type
        call.conferenceController.sendMicrophoneState("", false);
        assertNotNull(bob.next("microphone"));
    }

    /** Job 17: an audio call from a contact's details connects to bob on the audio screen; alice hangs up. */
    @Test
    public void audioCallFromContactDetailsConnects() throws Exception {
        Peer bob = new Peer("1002");
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        ScreenAV call = answered(bob, placeCall(contactDetails(home, "Bob Keller"), R.id.call_audio));
        assertNotNull(call.findViewById(R.id.incall_audio_control));
        call.findViewById(R.id.hangup_call).performClick();
        waitFor(() -> bob.ended == -1, "bob's call ended with " + bob.ended);
    }

    /** Job 17 from a chat: the chat's call button offers a voice and a video call; the voice call connects to bob. */
    @Test
    public void voiceCallFromChatConnects() throws Exception {
        Peer bob = new Peer("1002");
        ScreenDetailContact details = contactDetails(SignedIn.as(server, "alice", "alice-pass"), "Bob Keller");
        details.findViewById(R.id.send_message).performClick();
        ScreenChat chat = open(ScreenChat.class, Shadows.shadowOf(details).getNextStartedActivity());
        Shadows.shadowOf(chat).clickMenuItem(R.id.menuCall);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.string_voice_call), options.getListView().getAdapter().getItem(0).toString());
        Shadows.shadowOf(options).clickOnItem(0);
        Intent shown = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(ScreenAV.class.getName(), shown.getComponent().getClassName());
        ScreenAV call = answered(bob, open(ScreenAV.class, shown));
        assertNotNull(call.findViewById(R.id.incall_audio_control));
    }

    /** Job 18: a call that comes while the app is in the background rings as a popup; declining it answers 486. */
    @Test
    public void incomingCallRingsAndIsDeclinedBusy() throws Exception {
        Peer bob = new Peer("1002");
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        home.finish(); // the user leaves the app; its engine stays signed in
        bob.dial(alice());
        android.app.NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        waitFor(() -> Shadows.shadowOf(notifications).getNotification(900) != null, "no call popup");
        // the popup's decline button
        Intent decline = new Intent(RuntimeEnvironment.getApplication(), com.pelnerio.norlevan.NotificationReceiver.class)
                .setAction("com.pelnerio.norlevan.action.NOTIFICATION_ACTION_CLICKED");
        android.app.PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 90, decline,
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE).send();
        waitFor(() -> bob.ended == 486, "bob's call ended with " + bob.ended);
    }

    /** Job 18: a call while the app shows its home screen opens ScreenAV, where alice answers it and hangs up. */
    @Test
    public void incomingCallOpensScreenAndIsAnsweredAndHungUp() throws Exception {
        Peer bob = new Peer("1002");
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        bob.dial(alice());
        ScreenAV call = incomingScreen(home);
        call.findViewById(R.id.accept_call).performClick();
        waitFor(() -> bob.connected && call.conferenceController != null, "the call did not connect");
        call.findViewById(R.id.hangup_call).performClick();
        waitFor(() -> bob.ended == -1, "bob's call ended with " + bob.ended);
    }

    /** Job 18: a call declined on its screen ends with 603 and the screen closes; the next call opens one again. */
    @Test
    public void declinedCallScreenClosesAndNextCallRingsAgain() throws Exception {
        Peer bob = new Peer("1002");
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        bob.dial(alice());
        ScreenAV call = incomingScreen(home);
        call.findViewById(R.id.hangup_call).performClick();
        waitFor(() -> bob.ended == 603, "bob's call ended with " + bob.ended);
        closes(call);
        bob.dial(alice());
        incomingScreen(home);
    }

    /**
     * Job 16: the calls are in the History tab: one placed and hung up, one declined and one that bob cancelled
     * while it rang (missed); a call placed from an entry's details connects.
     */
    @Test
    public void callsAreInHistoryAndCallBackFromDetails() throws Exception {
        Peer bob = new Peer("1002");
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        int before = callsWithBob(home);
        ScreenAV placed = callBob(bob, home);
        placed.findViewById(R.id.hangup_call).performClick();
        waitFor(() -> bob.ended == -1, "alice's call did not end: " + bob.ended);
        closes(placed);
        bob.call = null;
        bob.dial(alice());
        ScreenAV declined = incomingScreen(home);
        declined.findViewById(R.id.hangup_call).performClick();
        waitFor(() -> bob.ended == 603, "bob's call ended with " + bob.ended);
        closes(declined);
        CallSession cancelled = bob.dial(alice());
        ScreenAV missed = incomingScreen(home);
        cancelled.o();
        waitFor(() -> bob.ended == 487, "bob's call ended with " + bob.ended);
        closes(missed);

        waitFor(() -> callsWithBob(home) == before + 3, "the History tab does not show the 3 calls with bob");
        RecyclerView history = home.findViewById(R.id.rvHistory);
        history.scrollToPosition(1);
        idle();
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        ScreenDetailHistory details = open(ScreenDetailHistory.class, Shadows.shadowOf(home).getNextStartedActivity());
        answered(bob, placeCall(details, R.id.view_action_1));
    }

    /** Job 17: a call that bob answers stays on past the two minutes that alice's call waits for his answer. */
    @Test
    public void answeredCallOutlastsTheWaitForAnAnswer() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = callBob(bob);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        idle();
        assertFalse(call.isFinishing());
        assertTrue(ScreenAV.getSipSession(call).isConnected());
    }

    /** A second caller while a call is on gets 486 Busy, and the call goes on. */
    @Test
    public void secondCallerIsBusy() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = callBob(bob);
        Peer carol = new Peer("1003");
        carol.dial(alice());
        waitFor(() -> carol.ended == 486, "carol's call ended with " + carol.ended);
        assertTrue(ScreenAV.getSipSession(call).isConnected());
    }

    /** Job 23: bob asks for alice's camera capabilities; her screen reports them back to him. */
    @Test
    public void remoteCameraControlGetsCapabilities() throws Exception {
        Peer bob = new Peer("1002");
        callBob(bob);
        bob.send(bob.commands().queryCameraCapability("", null));
        assertNotNull(bob.next("report_camera_capability"));
    }

    /** Job 23: bob's app reports an exposure change before any report of his camera; alice's call goes on. */
    @Test
    public void exposureUpdateBeforeAnyCameraReportLeavesTheCallOn() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = callBob(bob);
        bob.send(bob.commands().exposureUpdate("", "auto"));
        bob.send(bob.commands().queryCameraCapability("", null));
        assertNotNull(bob.next("report_camera_capability"));
        assertTrue(ScreenAV.getSipSession(call).isConnected() && !call.isFinishing());
    }

    /** Job 23: a location request from carol, who is not in alice's call with bob, asks alice for nothing; bob's query after it is answered. */
    @Test
    public void locationRequestFromOutsideTheCallIsNotTaken() throws Exception {
        Peer bob = new Peer("1002"), carol = new Peer("1003");
        ShadowActivity screen = Shadows.shadowOf(callBob(bob));
        carol.send(carol.commands().requestLocation());
        bob.send(bob.commands().queryCameraCapability("", null));
        assertNotNull(bob.next("report_camera_capability"));
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertTrue("carol's request asked for the location", asked == null || !Arrays.toString(asked.requestedPermissions).contains("LOCATION"));
    }

    /**
     * Job 25: bob's identity request opens alice's verify screen; her photo, name and ID number go to the app server's
     * replacement, and its answer goes back to bob.
     */
    @Test
    public void identityCheckGoesToTheServerAndItsAnswerToTheAsker() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = callBob(bob);
        // the request is the answer's form without its code
        JSONObject request = new JSONObject(bob.commands().verifyIdentity("req-7", alice(), 0, 0).toJsonString());
        request.remove("code");
        bob.send(new JsonMessage(request.toString()));
        waitFor(() -> Shadows.shadowOf(call).peekNextStartedActivity() != null, "no verify screen");
        Intent asked = Shadows.shadowOf(call).getNextStartedActivity();
        assertEquals(ScreenVerifyUser.class.getName(), asked.getComponent().getClassName());
        assertEquals("1002", asked.getStringExtra("senderId"));
        ScreenVerifyUser verify = open(ScreenVerifyUser.class, asked);
        verify.findViewById(R.id.btnCapture).performClick();
        ShadowActivity.IntentForResult shot = Shadows.shadowOf(verify).getNextStartedActivityForResult();
        ScreenCameraMain camera = takePhoto(shot.intent);
        Shadows.shadowOf(verify).receiveResult(shot.intent, Activity.RESULT_OK, Shadows.shadowOf(camera).getResultIntent());
        ((EditText) verify.findViewById(R.id.edt_name)).setText("Alice Martin");
        ((EditText) verify.findViewById(R.id.edt_id)).setText("110105199001011001");
        ((EditText) verify.findViewById(R.id.edt_phone_number)).setText("2025550101");
        ((EditText) verify.findViewById(R.id.edt_billing_address)).setText("1 Harbour Road");
        ((CheckBox) verify.findViewById(R.id.identity_legal_representative)).setChecked(true);
        verify.findViewById(R.id.btnVerify).performClick();

        waitFor(verify::isFinishing, "the server's answer did not come");
        Intent answer = Shadows.shadowOf(verify).getResultIntent();
        assertTrue(((UserIdentityCardInfo) answer.getSerializableExtra("card")).pictureUrl.endsWith("/service/uidapi.php?f=1"));
        Shadows.shadowOf(call).receiveResult(asked, Shadows.shadowOf(verify).getResultCode(), answer);
        assertNotNull(bob.next("\"identity\":"));
    }

    /**
     * Job 24: bob's request for an HQ photo, allowed, opens alice's HQ photo camera; the photo it saves is uploaded
     * and goes back to bob with his item code.
     */
    @Test
    public void hqPhotoRequestOpensTheHqCameraAndThePhotoGoesBack() throws Exception {
        // the settings' switch: a request is confirmed first (the engine's settings store outlives a test)
        boolean confirm = SessionManager.getPreferences().getBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", AppFlags.isDisabled);
        SessionManager.getPreferences().putBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", true, true);
        try {
            Peer bob = new Peer("1002");
            ScreenAV call = callBob(bob);
            JsonMessage ask = bob.commands().capturePhoto(true);
            ask.putValue("item_code", "PUMP-7");
            bob.send(ask);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "no request shown");
            SignedIn.clickPositive();
            ComponentName camera = new ComponentName(RuntimeEnvironment.getApplication(), ScreenCameraMain.class);
            ShadowActivity.IntentForResult shot = null;
            for (int i = 0; i < 100 && shot == null; i++) {
                idle();
                for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(call).getNextStartedActivityForResult()) != null; ) {
                    // (the location asked for the photo comes first, as a permission request)
                    if (camera.equals(next.intent.getComponent())) shot = next;
                }
            }
            assertNotNull("no HQ photo camera", shot);
            assertTrue(shot.intent.getBundleExtra(ScreenCameraMain.EXTRA_ARGS).getBoolean("capturehqphoto"));
            assertEquals("WATERMARK_FOR_HQ", shot.intent.getBundleExtra(ScreenCameraMain.EXTRA_ARGS).getString("watermarktype"));
            ScreenCameraMain photographed = takePhoto(shot.intent);
            Shadows.shadowOf(call).receiveResult(shot.intent, Shadows.shadowOf(photographed).getResultCode(),
                    Shadows.shadowOf(photographed).getResultIntent());
            assertNotNull(bob.next("send_photo"));
            JSONObject photo = new JSONObject(bob.messages.stream().filter(m -> m.contains("send_photo")).findFirst().get());
            assertTrue(photo.getString("file_url").startsWith(server.url() + "/files/"));
            assertTrue(photo.getString("item_code").endsWith("PUMP-7"));
        } finally {
            SessionManager.getPreferences().putBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", confirm, true);
        }
    }

    @Test
    public void createsAndJoinsMeeting() throws Exception {
        joinMeeting();
    }

    /** Job 30: the home screen's meeting tab lists the meetings the app server has for alice. */
    @Test
    public void meetingTabListsSavedMeeting() throws Exception {
        saveMeeting();
        ScreenHome home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        List<String> titles = new ArrayList<>();
        waitFor(() -> {
            for (androidx.fragment.app.Fragment tab : home.getSupportFragmentManager().getFragments()) {
                if (!(tab instanceof com.pelnerio.norlevan.screen.fragment.MeetingListFragment) || tab.getView() == null) continue;
                android.widget.ExpandableListAdapter list = ((android.widget.ExpandableListView) ReflectionHelpers.getField(tab, "meetingList")).getExpandableListAdapter();
                for (int g = 0; list != null && g < list.getGroupCount(); g++) {
                    for (int c = 0; c < list.getChildrenCount(g); c++) {
                        if (list.getChild(g, c) instanceof MCUMeeting) titles.add(((MCUMeeting) list.getChild(g, c)).getTitle());
                    }
                }
            }
            return titles.contains("Pump inspection");
        }, "the meeting tab shows no meeting");
    }

    /**
     * Job 33: the host's mute-all reaches alice's meeting screen, which mutes her and acknowledges; a mute-all that
     * spares her does not; muted by the host, she can't unmute herself.
     */
    @Test
    public void hostMutesAllAndParticipantCannotUnmute() throws Exception {
        Peer bob = new Peer("1002");
        ScreenGroupCall group = joinMeeting();
        assertTrue(ScreenGroupCall.getMediaStatus(group).isMicrophoneOn());
        MeetingCommandFactory host = new MeetingCommandFactory(false, null);
        bob.send(host.microphoneAllCommand(true, alice()));
        bob.send(host.microphoneAllCommand(true, null));
        assertNotNull(bob.next("\"command\":\"ack\""));
        assertEquals(1, bob.messages.stream().filter(m -> m.contains("\"command\":\"ack\"")).count());
        assertFalse(ScreenGroupCall.getMediaStatus(group).isMicrophoneOn());

        ScreenGroupCall.applyVideoStates(group, false, true);
        assertFalse(ScreenGroupCall.getMediaStatus(group).isMicrophoneOn());
    }

    /** Job 19: the call screen's microphone and speaker buttons switch them and tell bob of the microphone. */
    @Test
    public void inCallButtonsSwitchMicrophoneAndSpeaker() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = callBob(bob);
        app.conference.ConferenceMediaController audio = ScreenAV.getAudioController(call);
        boolean speaker = audio.isSpeakerOn();
        call.findViewById(R.id.bg_incall_control_microphone).performClick();
        assertFalse(audio.isMicrophoneOn());
        assertNotNull(bob.next("\"state\":\"0\""));
        call.findViewById(R.id.incall_control_speaker).performClick();
        assertEquals(!speaker, audio.isSpeakerOn());
    }

    /** Job 20: the in-call More menu's "Record my screen" asks the device for the screen capture (request 103). */
    @Test
    public void recordMyScreenAsksForTheScreenCapture() throws Exception {
        // the user let the app draw over other apps before
        ShadowSettings.setCanDrawOverlays(true);
        Peer bob = new Peer("1002");
        ScreenAV call = answered(bob, placeCall(contactDetails(SignedIn.as(server, "alice", "alice-pass"), "Bob Keller"), R.id.call_video));
        call.findViewById(R.id.incall_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.record_my_screen, 0);
        waitFor(() -> {
            for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(call).getNextStartedActivityForResult()) != null; ) {
                if (next.requestCode == 103) return true;
            }
            return false;
        }, "no screen capture asked");
    }

    /** Job 19: with a headset plugged in, the speaker button opens the audio-route sheet, whose headset row shows and takes the call's audio. */
    @Test
    public void audioRouteSheetSwitchesTheRoute() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = answered(bob, placeCall(contactDetails(SignedIn.as(server, "alice", "alice-pass"), "Bob Keller"), R.id.call_video));
        // a headset plugged in, which the phone's audio managers offer (the app routes through the first one it got,
        // which outlives a test)
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        List<AudioManager> phone = Arrays.asList(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class), NgnApplication.getAudioManager());
        for (AudioManager audio : phone) Shadows.shadowOf(audio).addAvailableCommunicationDevice(headset, false);
        try {
            call.findViewById(R.id.incall_control_speaker).performClick();
            waitFor(() -> ScreenAV.getBottomSheetBehavior(call).getState() == BottomSheetBehavior.STATE_EXPANDED, "no audio-route sheet");
            waitFor(() -> call.findViewById(R.id.cbxWired).isShown(), "no headset row");
            call.findViewById(R.id.cbxWired).performClick();
            assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, NgnApplication.getAudioManager().getCommunicationDevice().getType());
            waitFor(() -> ScreenAV.getBottomSheetBehavior(call).getState() == BottomSheetBehavior.STATE_HIDDEN, "the sheet stays open");
        } finally {
            // unplugged again, for the tests after
            for (AudioManager audio : phone) {
                Shadows.shadowOf(audio).removeAvailableCommunicationDevice(headset, false);
                audio.clearCommunicationDevice();
            }
            idle();
        }
    }

    /**
     * Jobs 21-23: alice, the expert, starts guidance of bob's camera from the call screen's control button; bob gets
     * the request and her guidance tools show; the same button, turned into a close button, ends it and hides them.
     */
    @Test
    public void expertStartsAndEndsGuidanceFromTheControlButton() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = guiding(bob);
        View control = call.findViewById(R.id.incall_start_controlling);
        JSONObject asked = new JSONObject(bob.next("\"command\":\"remote_guidance\""));
        assertEquals("1", asked.getString("value"));
        assertEquals(ScreenAV.getRemoteContact(call).getUserId(), asked.getString("victim"));
        assertEquals(45f, control.getRotation(), 0f);
        assertTrue(call.findViewById(R.id.remoteGuidanceMenu).isShown());
        control.performClick();
        waitFor(() -> bob.messages.stream().filter(m -> m.contains("\"remote_guidance\"")).count() == 2, "no end of guidance in " + bob.messages);
        assertEquals("0", new JSONObject(bob.messages.stream().filter(m -> m.contains("\"remote_guidance\"")).skip(1).findFirst().get()).getString("value"));
        assertEquals(0f, control.getRotation(), 0f);
        assertFalse(call.findViewById(R.id.remoteGuidanceMenu).isShown());
    }

    /** Job 23: alice's zoom tool zooms bob's camera in; bob's end of the guidance returns her button and tools to their start. */
    @Test
    public void expertZoomsBobsCameraAndBobEndsTheGuidance() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = guiding(bob);
        View menu = call.findViewById(R.id.remoteGuidanceMenu);
        // the zoom tools of bob's camera show with the guidance
        View zoomIn = menu.findViewById(R.id.ivZoomIn);
        waitFor(zoomIn::isShown, "no zoom tools");
        long now = SystemClock.uptimeMillis();
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // to the next level of bob's camera, which reported zoom 100 in steps of 10
        assertEquals("110", new JSONObject(bob.next("\"command\":\"zoom\"")).optString("value"));

        bob.send(bob.commands().remoteGuidanceState("01002", "01002", false, false));
        View control = call.findViewById(R.id.incall_start_controlling);
        waitFor(() -> control.getRotation() == 0f, "alice's button stays a close button");
        waitFor(() -> !menu.isShown(), "alice's guidance tools stay");
    }

    /** Job 22: alice's annotate tool, during her guidance, starts the annotation on bob's side and opens her drawing tools. */
    @Test
    public void expertsAnnotateToolOpensTheAnnotation() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = guiding(bob);
        call.findViewById(R.id.remoteGuidanceMenu).findViewById(R.id.fabARAnnotate).performClick();
        assertEquals("start", new JSONObject(bob.next("\"command\":\"ar_annotate\"")).getString("action"));
        waitFor(call.findViewById(R.id.lnMainControl)::isShown, "no drawing tools");
    }

    /** Job 22: an annotation that bob's app starts during alice's guidance opens her drawing tools. */
    @Test
    public void bobsAnnotationOpensDuringTheGuidance() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = guiding(bob);
        bob.send(bob.commands().arAnnotateToggle(true));
        waitFor(call.findViewById(R.id.lnMainControl)::isShown, "no drawing tools");
    }

    /**
     * Job 22: bob's side stops an annotation, hers and then his: her drawing tools go and her guidance tools come
     * back while the guidance runs; her annotate tool starts a next annotation.
     */
    @Test
    public void bobsStopOfTheAnnotationTakesHerDrawingToolsAway() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = guiding(bob);
        View tools = call.findViewById(R.id.lnMainControl), guidance = call.findViewById(R.id.remoteGuidanceMenu);
        call.findViewById(R.id.fabARAnnotate).performClick();
        for (boolean hers : new boolean[] {true, false}) {
            if (!hers) bob.send(bob.commands().arAnnotateToggle(true));
            waitFor(() -> tools.isShown() && !guidance.isShown(), "no drawing tools");
            bob.send(bob.commands().arAnnotateToggle(false));
            waitFor(() -> !tools.isShown() && guidance.isShown(), "her drawing tools stay or her guidance tools don't come back");
        }
        call.findViewById(R.id.fabARAnnotate).performClick();
        waitFor(tools::isShown, "no drawing tools for the next annotation");
    }

    /** Job 22: bob's end of the guidance takes her drawing tools away; her annotate tool in her next guidance shows them again. */
    @Test
    public void bobsEndOfTheGuidanceTakesHerDrawingToolsAway() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = guiding(bob);
        View tools = call.findViewById(R.id.lnMainControl);
        call.findViewById(R.id.fabARAnnotate).performClick();
        waitFor(tools::isShown, "no drawing tools");
        bob.send(bob.commands().remoteGuidanceState("01002", "01002", false, false));
        waitFor(() -> !tools.isShown(), "her drawing tools stay");
        call.findViewById(R.id.incall_start_controlling).performClick();
        waitFor(call.findViewById(R.id.remoteGuidanceMenu)::isShown, "no guidance tools");
        call.findViewById(R.id.fabARAnnotate).performClick();
        waitFor(tools::isShown, "no drawing tools for the next annotation");
    }

    /** Job 23: alice's camera report, asked by bob, reads back as the app reads a report: her camera captures and records. */
    @Test
    public void reportedCameraCapabilityReadsBack() throws Exception {
        Peer bob = new Peer("1002");
        callBob(bob);
        bob.send(bob.commands().queryCameraCapability("", null));
        CameraBundle camera = ScreenAV.parseCameraCapability(new JsonMessage(bob.next("report_camera_capability")));
        assertTrue(camera.supportCapture && camera.supportRecord);
    }

    /** bob's side refuses alice's call with 477, which she places again after a wait; her hang-up in that wait closes the call and places none. */
    @Test
    public void hangUpWhileTheCallWaitsToBePlacedAgainEndsIt() throws Exception {
        Peer bob = new Peer("1002");
        ScreenAV call = placeCall(contactDetails(SignedIn.as(server, "alice", "alice-pass"), "Bob Keller"), R.id.call_video);
        waitFor(() -> bob.call != null, "bob got no call");
        CallSession first = bob.call;
        first.p(new ActionConfig().setResponseLine((short) 477, "Try Again"));
        waitFor(() -> (int) ReflectionHelpers.getField(call, "callStatusCode") == 704, "the call does not wait to be placed again");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        call.findViewById(R.id.hangup_call).performClick();
        closes(call);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        idle();
        assertTrue("the call was placed again", bob.call == first);
    }

    /** alice in a video call with bob placed from his details, guiding his camera from the control button; bob's app reports his camera. */
    private ScreenAV guiding(Peer bob) throws Exception {
        ScreenAV call = answered(bob, placeCall(contactDetails(SignedIn.as(server, "alice", "alice-pass"), "Bob Keller"), R.id.call_video));
        assertFalse(call.findViewById(R.id.remoteGuidanceMenu).isShown());
        call.findViewById(R.id.incall_start_controlling).performClick();
        Bundle camera = new Bundle();
        camera.putString("camera_features", "zoom");
        camera.putString("camera_zoom_range", "100,400");
        camera.putString("camera_zoom_step", "10");
        camera.putString("camera_zoom_current", "100");
        JsonMessage report = bob.commands().reportCameraCapability("", null, camera);
        report.putValue("stream_id", "01002");
        bob.send(report);
        waitFor(() -> call.findViewById(R.id.remoteGuidanceMenu).isShown() && ScreenAV.getCameraInfoMap(call).containsKey("01002"), "no guidance tools");
        return call;
    }

    // ---- helpers

    /** The photo camera that the intent opens, handed a picture as saved (no camera here); it answers its caller. */
    private ScreenCameraMain takePhoto(Intent intent) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ScreenCameraMain camera = open(ScreenCameraMain.class, intent);
        NavHostFragment host = (NavHostFragment) camera.getSupportFragmentManager().findFragmentById(R.id.nav_host_camera);
        CameraWatermarkTest.capture((CameraFragment) host.getChildFragmentManager().getPrimaryNavigationFragment());
        waitFor(camera::isFinishing, "the camera did not answer");
        return camera;
    }

    /** The call screen that an intent of the app starts. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** alice signed in, with a meeting saved on the app server and joined, on her ScreenGroupCall. */
    private ScreenGroupCall joinMeeting() throws Exception {
        MCUMeeting created = saveMeeting();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        int sessionId = new ConferenceCallMaker(from).joinMeeting(created);
        assertTrue(sessionId > 0);
        Intent shown = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(ScreenGroupCall.class.getName(), shown.getComponent().getClassName());
        ScreenGroupCall group = open(ScreenGroupCall.class, shown);
        waitFor(() -> ScreenGroupCall.getSipSession(group).isConnected(), "the meeting's focus did not answer");
        assertEquals(created.getId(), ScreenGroupCall.getMeeting(group).getId());
        return group;
    }

    /** alice signed in, and a meeting with bob that she starts now saved on the app server. */
    private MCUMeeting saveMeeting() throws Exception {
        SignedIn.as(server, "alice", "alice-pass");
        MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
        meeting.setTitle("Pump inspection");
        meeting.getParticipants().addParticipant(new MCUMeetingParticipant(new NgnContact("01002", "bob", "Bob Keller")));
        JSONObject saved = MeetingApi.saveMeeting(meeting, false);
        assertEquals(1, saved.getInt("code"));
        MCUMeeting created = MeetingApi.parseMeeting(saved.getJSONObject("meeting"));
        created.setMcuId(MeetingApi.getMcuId(created.getId()));
        assertNotNull(created.getMcuId());
        return created;
    }

    /** alice signed in and in a connected video call with bob (who answers). */
    private ScreenAV callBob(Peer bob) throws Exception {
        return callBob(bob, SignedIn.as(server, "alice", "alice-pass"));
    }

    /** A video call with bob placed from the home screen as its call buttons place one, once he answers it. */
    private ScreenAV callBob(Peer bob, Activity home) throws Exception {
        assertTrue(new ConferenceCallMaker(home).callAudioVideo("01002") > 0);
        return answered(bob, open(ScreenAV.class, Shadows.shadowOf(home).getNextStartedActivity()));
    }

    /** The details of a contact, opened from the contact's row on the home screen's contact tab. */
    private ScreenDetailContact contactDetails(Activity home, String name) throws Exception {
        waitFor(() -> IMService.getInstance().isLoggedIn(), "the chat did not sign in");
        ExpandableListView list = home.findViewById(android.R.id.list);
        waitFor(() -> list.getExpandableListAdapter() != null, "no contact tab");
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int g = 0; g < rows.getGroupCount(); g++) {
            for (int c = 0; c < rows.getChildrenCount(g); c++) {
                View row = rows.getChildView(g, c, false, null, list);
                if (!SignedIn.texts(row).contains(name)) continue;
                list.expandGroup(g);
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), rows.getChildId(g, c));
                return open(ScreenDetailContact.class, Shadows.shadowOf(home).getNextStartedActivity());
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The call screen that a screen's call button opens. */
    private ScreenAV placeCall(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Intent shown = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull("the button placed no call", shown);
        assertEquals(ScreenAV.class.getName(), shown.getComponent().getClassName());
        return open(ScreenAV.class, shown);
    }

    /** The number of calls with bob that the home screen's History tab shows (a row for each party of a day). */
    private static int callsWithBob(Activity home) throws Exception {
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(ScreenHome.TAB_HISTORY);
        RecyclerView history = home.findViewById(R.id.rvHistory);
        int calls = 0;
        for (int i = 0; history.getAdapter() != null && i < history.getAdapter().getItemCount(); i++) {
            history.scrollToPosition(i);
            idle();
            // the number of the party's calls shows when more than one
            Matcher row = Pattern.compile("Bob Keller(?: \\((\\d+)\\))?").matcher(SignedIn.texts(history.findViewHolderForAdapterPosition(i).itemView));
            if (row.find()) calls += row.group(1) == null ? 1 : Integer.parseInt(row.group(1));
        }
        return calls;
    }

    /** The call screen closes once its call ended: it finishes, and Android destroys it. */
    private void closes(Activity screen) throws Exception {
        waitFor(screen::isFinishing, screen + " stays open");
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    /** The call screen that the home screen opens for an incoming call (past any other screen it opens). */
    private ScreenAV incomingScreen(Activity home) throws Exception {
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null && shown[0].getComponent() != null
                && shown[0].getComponent().getClassName().equals(ScreenAV.class.getName()), "no call screen");
        return open(ScreenAV.class, shown[0]);
    }

    /** The call, once bob answers it and the screen shows it connected. */
    private ScreenAV answered(Peer bob, ScreenAV call) throws Exception {
        waitFor(() -> bob.call != null, "bob got no call");
        assertTrue(bob.call.k());
        waitFor(() -> ScreenAV.getSipSession(call).isConnected() && call.conferenceController != null, "the call did not connect");
        return call;
    }

    /**
     * The other side of a call: a plain SIP peer on the doubango stand-in (its own stack, registered with the
     * stand-in's registrar; not the app's engine, which would treat its calls as the app's own). It keeps the
     * call it is offered and the bodies of the MESSAGEs of the command type that it gets, and sends commands
     * as the app on its side builds them.
     */
    static class Peer extends SipCallback {
        private static final List<Peer> started = new CopyOnWriteArrayList<>();
        final String userId;
        final SipStack stack;
        final List<String> messages = new CopyOnWriteArrayList<>();
        volatile CallSession call;
        volatile int ended; // the final response, or -1 for the other side's BYE
        volatile boolean connected;

        Peer(String userId) {
            this.userId = userId;
            stack = new SipStack(this, "sip:127.0.0.1", userId, "sip:" + userId + "@127.0.0.1");
            stack.setProxyCSCF("127.0.0.1", 5088, "udp", "ipv4");
            stack.start();
            new RegistrationSession(stack).register();
            started.add(this);
        }

        /** Calls that user; the call, which may be cancelled (o) while it rings. */
        CallSession dial(String to) {
            ended = 0;
            CallSession outgoing = CallSession.q(stack, null);
            outgoing.s("sip:" + to + "@127.0.0.1", null);
            return outgoing;
        }

        @Override
        public int OnDialogEvent(DialogEvent e) {
            if (e.c() == 901) connected = true;
            if (e.c() == 903 && e.e() != null) ended = e.e().b() == tsip_request_type_t.tsip_BYE ? -1 : e.e().c();
            return 0;
        }

        /** The commands of bob's app for a call with alice. */
        MeetingCommandFactory commands() {
            return new MeetingCommandFactory(true, alice());
        }

        void send(JsonMessage command) {
            command.setSender(userId);
            MessagingSession message = MessagingSession.j(stack);
            message.setToUri("sip:" + alice() + "@127.0.0.1");
            message.addHeader("Content-Type", DataChannelControlManager.CONTENT_TYPE);
            message.send(command.toJsonString().getBytes());
        }

        /** The first command holding this text that reaches this peer. */
        String next(String text) throws Exception {
            waitFor(() -> messages.stream().anyMatch(m -> m.contains(text)), "no " + text + " in " + messages);
            return messages.stream().filter(m -> m.contains(text)).findFirst().get();
        }

        /** Stops the stacks of the peers started so far. */
        static void stopAll() {
            for (Peer peer : started) peer.stack.stop();
            started.clear();
        }

        @Override
        public int OnInviteEvent(InviteEvent e) {
            if (e.k() == tsip_invite_event_type_t.tsip_i_newcall) call = CallSession.q(stack, e.f());
            return 0;
        }

        @Override
        public int OnMessagingEvent(MessagingEvent e) {
            if (e.i() == tsip_message_event_type_t.tsip_i_message
                    && DataChannelControlManager.CONTENT_TYPE.equals(e.e().g("Content-Type"))) {
                messages.add(new String(e.e().e()));
                e.h().accept();
            }
            return 0;
        }
    }

    /** The signed-in user's id, as the app has it. */
    private static String alice() {
        return NotificationEngine.getInstance().getUserIdentity();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition, String failure) throws Exception {
        for (int n = 0; n < 300; n++) {
            if (condition.met()) return;
            idle();
        }
        throw new AssertionError(failure);
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }
}
