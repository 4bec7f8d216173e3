package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.push.FaceproFirebaseMessagingService;
import com.pelnerio.norlevan.screen.fragment.camerax.CameraFragment;
import com.pelnerio.norlevan.screen.fragment.MeetingListFragment;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter;

import org.doubango.tinyWRAP.CallSession;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.sip.AvCallSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.engine.SessionManager;
import app.util.AppFlags;
import drawing.DrawMessage;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import replacement.appserver.AppServer;

/**
 * Meetings (jobs 30-33, 57) signed in through ScreenSignIn on the app server's replacement. bob, the host of the
 * meetings alice doesn't chair, saves his meetings from his own client, as his app does (the numbered web API), and
 * takes part in them as a plain SIP peer on the doubango stand-in (CallsTest's Peer), whose focus holds the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
    private AppServer server;
    private Activity home;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0);
        home = SignedIn.as(server, "alice", "alice-pass");
    }

    @After
    public void stop() {
        for (AvCallSession s; (s = AvCallSession.findActiveSession()) != null; ) {
            s.hangup();
            AvCallSession.releaseSession(s);
        }
        CallsTest.Peer.stopAll();
        SignedIn.signOut();
        server.close();
    }

    /** Job 30: the meeting tab holds the seeded meeting with its 60 minutes, which its details screen shows. */
    @Test
    public void listAndDetailsShowSavedDuration() throws Exception {
        MCUMeeting review = listed("Weekly review");
        assertEquals(3600, review.getDuration());
        ScreenMCUMeetingDetails details = Robolectric.buildActivity(ScreenMCUMeetingDetails.class,
                new Intent().putExtra("meetingId", review.getId())).setup().get();
        TextView duration = details.findViewById(R.id.tvDuration);
        SignedIn.waitFor(() -> duration.length() > 0);
        assertEquals("60", duration.getText().toString());
    }

    /** Job 32: alice joins bob's ongoing meeting by its id: refused with a wrong password, let in with its own. */
    @Test
    public void joinsByIdWithPassword() throws Exception {
        String id = saves("bob", "Line check", "4321", 0, "");
        ScreenJoinMeetingById join = joinById(id, "1234");
        SignedIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(join.getString(R.string.string_meeting_password_mismatch), ShadowToast.getTextOfLatestToast());

        Intent meeting = joined(joinById(id, "4321"));
        assertEquals(ScreenGroupCall.class.getName(), meeting.getComponent().getClassName());
    }

    /** Job 33: in bob's meeting alice's screen knows its chairman from the start: her raised hand goes to bob. */
    @Test
    public void participantKnowsChairmanFromStart() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002");
        ScreenGroupCall meeting = inMeeting("bob", bob);
        meeting.findViewById(R.id.btnParticipants).performClick();
        meeting.findViewById(R.id.ivSetting).performClick(); // a participant's raise-hand
        SignedIn.waitFor(() -> bob.messages.stream().anyMatch(c -> c.contains("\"command\":\"raise_hand\"")));
        assertTrue(bob.messages.toString(), bob.messages.stream().anyMatch(c -> c.contains("\"command\":\"raise_hand\"")
                && c.contains("\"target\":\"01002\"")));
    }

    /** Job 33: bob's app tells alice, a participant in his meeting, that her hand is up; his raise-hand sync for her keeps it up. */
    @Test
    public void raiseHandSyncKeepsParticipantsHandRaised() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002");
        ScreenGroupCall meeting = inMeeting("bob", bob);
        bob.send(bob.commands().syncChairman("01001", new JSONObject().put("raise_hand", "01001")));
        SignedIn.waitFor(() -> ScreenGroupCall.getCurrentParticipant(meeting).isRaiseHand());
        bob.send(bob.commands().raiseHand("01001", true, "01001"));
        int policy = 1 - ScreenGroupCall.getMeeting(meeting).getPolicy(); // a command after it, to wait for
        bob.send(bob.commands().changePolicy(policy));
        SignedIn.waitFor(() -> ScreenGroupCall.getMeeting(meeting).getPolicy() == policy);
        assertTrue(ScreenGroupCall.getCurrentParticipant(meeting).isRaiseHand() && !meeting.isFinishing());
    }

    /**
     * Job 33: bob mutes all microphones in his meeting; alice's own tap on hers, confirmed, keeps it muted, and his
     * request that she unmute, confirmed, unmutes it.
     */
    @Test
    public void chairmansMuteHoldsUntilHeAsksToUnmute() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002");
        ScreenGroupCall meeting = inMeeting("bob", bob);
        MCUMeetingParticipant alice = ScreenGroupCall.getCurrentParticipant(meeting);
        bob.send(bob.commands().microphoneAllCommand(true, null));
        SignedIn.waitFor(alice::isMicrophoneOffByChairman);
        meeting.findViewById(R.id.btnMicrophone).performClick();
        SignedIn.clickPositive();
        SignedIn.idle();
        assertTrue("her tap unmuted her", alice.isMicrophoneOffByChairman());
        bob.send(bob.commands().unmuteMicrophone("01001"));
        Dialog tapped = ShadowDialog.getLatestDialog();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != tapped && ShadowDialog.getLatestDialog().isShowing());
        SignedIn.clickPositive();
        SignedIn.waitFor(alice::isMicrophoneOn);
        assertTrue("his request did not unmute her", alice.isMicrophoneOn());
    }

    /**
     * Job 33: bob turns the waiting room of his meeting on and off; alice's app, in a meeting with no group chat, follows
     * each and stays in the meeting, where his locking it still reaches her.
     */
    @Test
    public void participantFollowsTheWaitingRoomOnAndOff() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = inMeeting("bob", bob, carol);
        for (boolean on : new boolean[]{true, false}) {
            bob.send(bob.commands().waitingRoomMode(on ? "1" : "0"));
            SignedIn.waitFor(() -> ScreenGroupCall.getSipSession(meeting).isWaitingRoomEnabled() == on);
            assertEquals(on, ScreenGroupCall.getSipSession(meeting).isWaitingRoomEnabled());
        }
        int policy = 1 - ScreenGroupCall.getMeeting(meeting).getPolicy();
        bob.send(bob.commands().changePolicy(policy));
        SignedIn.waitFor(() -> ScreenGroupCall.getMeeting(meeting).getPolicy() == policy);
        assertEquals(policy, ScreenGroupCall.getMeeting(meeting).getPolicy());
        assertTrue(!meeting.isFinishing() && ScreenGroupCall.getSipSession(meeting).isConnected());
    }

    /** Job 33: alice chairs her meeting; bob shows in it in her participant list, and his row's kick removes him. */
    @Test
    public void hostRemovesParticipant() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002");
        ScreenGroupCall meeting = inMeeting("alice", bob);
        meeting.findViewById(R.id.btnParticipants).performClick();
        picks(meeting, bobsRow(meeting, true), R.string.menu_kick);
        SignedIn.waitFor(() -> bob.ended == -1);
        assertEquals("bob is still in the meeting", -1, bob.ended);
    }

    /**
     * Job 33: alice makes carol co-chairman from her row's menu and takes it back, with the roles that a participant's app
     * reads (changeRoleWithExtras): carol and bob hear each step, and carol's row and menu in alice's list follow.
     */
    @Test
    public void hostMakesParticipantCoChairmanAndRemovesIt() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = chairing(bob, carol);
        meeting.findViewById(R.id.ivSetting).performClick(); // back to the list
        picks(meeting, row(meeting, "01003", R.string.participant_attending, true), R.string.menu_set_as_co_chairman);
        reaches("\"target\":\"01003\",\"role\":\"co_chairman\"", "\"sender\":\"01001\"", bob, carol);
        picks(meeting, row(meeting, "01003", R.string.participant_co_chairman, true), R.string.menu_remove_co_chairman);
        reaches("\"target\":\"01003\",\"role\":\"normal\"", "\"sender\":\"01001\"", bob, carol);
        row(meeting, "01003", R.string.participant_co_chairman, false);
    }

    /** Job 33: bob hangs up alice's meeting himself; his row in her participant list turns from attending at once. */
    @Test
    public void participantsOwnHangUpShowsHimLeft() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002");
        ScreenGroupCall meeting = inMeeting("alice", bob);
        meeting.findViewById(R.id.btnParticipants).performClick();
        bobsRow(meeting, true);
        bob.call.l();
        bobsRow(meeting, false);
    }

    /**
     * Jobs 24, 33: bob's HQ photo request in his meeting counts down in alice's confirmation; her yes answers him and
     * opens her HQ photo camera, whose saved photo goes back to him.
     */
    @Test
    public void hqPhotoRequestCountsDownAndOpensTheCamera() throws Exception {
        // the settings' switch: a request is confirmed first (the engine's settings store outlives a test)
        boolean confirm = SessionManager.getPreferences().getBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", AppFlags.isDisabled);
        SessionManager.getPreferences().putBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", true, true);
        try {
            CallsTest.Peer bob = new CallsTest.Peer("1002");
            ScreenGroupCall meeting = inMeeting("bob", bob);
            bob.send(bob.commands().capturePhoto(true));
            SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            String counting = meeting.getString(R.string.seven_to_lock_call);
            SignedIn.waitFor(() -> message.getText().toString().startsWith(counting));
            assertTrue(message.getText().toString(), message.getText().toString().startsWith(counting));
            SignedIn.clickPositive();
            assertNotNull(bob.next("capture_photo_ready"));
            Intent camera = started(meeting, ScreenCameraMain.class);
            assertNotNull("no HQ photo camera", camera);
            assertTrue(camera.getBundleExtra(ScreenCameraMain.EXTRA_ARGS).getBoolean("capturehqphoto"));
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            ScreenCameraMain photo = Robolectric.buildActivity(ScreenCameraMain.class, camera).setup().get();
            CameraWatermarkTest.capture((CameraFragment) ((NavHostFragment) photo.getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_camera)).getChildFragmentManager().getPrimaryNavigationFragment());
            SignedIn.waitFor(photo::isFinishing);
            Shadows.shadowOf(meeting).receiveResult(camera, Shadows.shadowOf(photo).getResultCode(), Shadows.shadowOf(photo).getResultIntent());
            assertTrue(new JSONObject(bob.next("send_photo")).getString("file_url").startsWith(server.url() + "/files/"));
        } finally {
            SessionManager.getPreferences().putBoolean("CONFIRM_BEFORE_CAPTURE_HQ_PHOTO", confirm, true);
        }
    }

    /** Job 33: bob's location request in his meeting asks alice for her location; once the system cancels that prompt, his next request asks her again. */
    @Test
    public void cancelledLocationPromptAsksAgain() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002");
        ScreenGroupCall meeting = inMeeting("bob", bob);
        ShadowActivity screen = Shadows.shadowOf(meeting);
        ShadowActivity.PermissionsRequest before = screen.getLastRequestedPermission();
        bob.send(bob.commands().requestLocation());
        SignedIn.waitFor(() -> screen.getLastRequestedPermission() != before);
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertTrue("no location prompt", asked != before && asked.requestedPermissions[0].contains("LOCATION"));
        meeting.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]); // the system cancels the prompt
        bob.send(bob.commands().requestLocation());
        SignedIn.waitFor(() -> screen.getLastRequestedPermission() != asked);
        assertTrue("his next request asked her nothing", screen.getLastRequestedPermission() != asked);
    }

    /**
     * Job 33: alice's chairman controls show in her participant sheet once the focus tells her she chairs; all cameras
     * off and on again, and all microphones muted and unmuted, reach bob and carol, and her sheet follows.
     */
    @Test
    public void hostTurnsAllCamerasAndMicrophones() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = chairing(bob, carol);
        Button cameras = meeting.findViewById(R.id.btnActionAllCamera), microphones = meeting.findViewById(R.id.btnActionAllMicrophone);
        cameras.performClick();
        reaches("\"type\":\"camera\"", "\"state\":\"0\"", bob, carol);
        assertEquals(meeting.getString(R.string.menu_open_all_cameras), texts(cameras));
        cameras.performClick();
        reaches("\"type\":\"camera\"", "\"state\":\"1\"", bob, carol);
        assertEquals(meeting.getString(R.string.menu_close_all_cameras), texts(cameras));
        microphones.performClick();
        reaches("\"type\":\"microphone\"", "\"state\":\"0\"", bob, carol);
        assertEquals(meeting.getString(R.string.menu_unmute_all_microphones), texts(microphones));
        microphones.performClick();
        reaches("\"type\":\"microphone\"", "\"state\":\"1\"", bob, carol);
        assertEquals(meeting.getString(R.string.menu_mute_all_microphones), texts(microphones));
    }

    /** Job 33: bob's raised hand shows in alice's list; her sheet's lower-hands row, and its icon, lower every hand, for bob and carol too. */
    @Test
    public void hostLowersAllHands() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = chairing(bob, carol);
        for (int id : new int[]{R.id.vgLowerHandAll, R.id.ivLowerHandAll}) {
            bob.send(bob.commands().raiseHand("01001", true, "01002"));
            SignedIn.waitFor(() -> ScreenGroupCall.getParticipant(meeting, "01002").isRaiseHand());
            assertTrue(ScreenGroupCall.getParticipant(meeting, "01002").isRaiseHand());
            bob.messages.clear();
            carol.messages.clear();
            meeting.findViewById(id).performClick();
            reaches("\"command\":\"raise_hand\"", "\"victim\":\"all\"", bob, carol);
            assertTrue(!ScreenGroupCall.getParticipant(meeting, "01002").isRaiseHand());
        }
    }

    /** Job 33: alice's sheet locks the meeting and unlocks it again, for bob and carol, and shows its state. */
    @Test
    public void hostLocksAndUnlocksTheMeeting() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = chairing(bob, carol);
        TextView state = meeting.findViewById(R.id.tvMeetingPolicyDescription);
        int before = ScreenGroupCall.getMeeting(meeting).getPolicy();
        for (int policy : new int[]{1 - before, before}) {
            meeting.findViewById(R.id.vgMeetingPolicy).performClick();
            reaches("\"command\":\"change_policy\"", "\"policy\":\"" + policy + "\"", bob, carol);
            String shown = meeting.getString(policy == 1 ? R.string.string_meeting_locked_des : R.string.string_meeting_unlocked_des);
            SignedIn.waitFor(() -> shown.equals(texts(state)));
            assertEquals(shown, texts(state));
        }
    }

    /**
     * Job 33: alice makes bob chairman from his row's menu: bob and carol hear that he chairs and she no more, her list
     * shows him chairman and her sheet offers to reclaim the chair, which makes her chairman again, and him not, everywhere.
     */
    @Test
    public void hostHandsTheChairOverAndReclaimsIt() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = chairing(bob, carol);
        meeting.findViewById(R.id.ivSetting).performClick(); // back to the list
        picks(meeting, bobsRow(meeting, true), R.string.menu_set_as_chairman);
        reaches("\"target\":\"01002\",\"role\":\"chairman\"", "\"sender\":\"01001\"", bob, carol);
        reaches("\"target\":\"01001\",\"role\":\"normal\"", "\"sender\":\"01001\"", bob, carol);
        row(meeting, "01002", R.string.participant_chairman, true);
        assertTrue(!ScreenGroupCall.getParticipant(meeting, "01001").isCurrentChairman());
        View reclaim = meeting.findViewById(R.id.btnReclaimChairman);
        assertEquals("no reclaim", View.VISIBLE, reclaim.getVisibility());
        reclaim.performClick();
        reaches("\"target\":\"01002\",\"role\":\"normal\"", "\"sender\":\"01001\"", bob, carol);
        reaches("\"target\":\"01001\",\"role\":\"chairman\"", "\"sender\":\"01001\"", bob, carol);
        row(meeting, "01002", R.string.participant_chairman, false);
        assertTrue(ScreenGroupCall.getParticipant(meeting, "01001").isCurrentChairman());
        assertEquals(View.GONE, reclaim.getVisibility());
    }

    /** Job 33: the waiting room's text in alice's sheet shows that it is off from the start, and follows each tap. */
    @Test
    public void waitingRoomTextFollowsItsState() throws Exception {
        ScreenGroupCall meeting = chairing();
        TextView text = meeting.findViewById(R.id.tvWaitingRoom);
        assertEquals(meeting.getString(R.string.str_waiting_room_disabled), texts(text));
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.vgWaitingMeeting).getVisibility());
        for (int shown : new int[]{R.string.str_waiting_room_enabled, R.string.str_waiting_room_disabled}) {
            meeting.findViewById(R.id.vgWaitingMeeting).performClick();
            assertEquals(meeting.getString(shown), texts(text));
        }
    }

    /** Job 33: the sheet's invite opens the contact picker, and dave, picked there, is invited: bob and carol hear of him. */
    @Test
    public void inviteInvitesThePickedContact() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = chairing(bob, carol);
        meeting.findViewById(R.id.btnInvite).performClick();
        Intent pick = started(meeting, ScreenContactPicker.class);
        assertNotNull("no contact picker", pick);
        ScreenContactPicker picker = Robolectric.buildActivity(ScreenContactPicker.class, pick).setup().get();
        ListView contacts = picker.findViewById(R.id.lvContacts);
        for (int i = 0; i < contacts.getCount(); i++) {
            if (contacts.getItemAtPosition(i).toString().startsWith("Dave")) contacts.setItemChecked(i, true);
        }
        picker.findViewById(R.id.btDone).performClick();
        Shadows.shadowOf(meeting).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        reaches("\"command\":\"notify_new_members\"", "01004", bob, carol);
    }

    /**
     * Jobs 22, 33: in bob's meeting, bob's freeze and then carol's open in alice's photo editor with their frames; bob's
     * line on his shows on hers, and hers reaches bob and carol as the freeze's draw command; a freeze over an open one
     * asks her first; her back key closes the editor and returns her to the meeting's video, and with no editor open
     * leaves the meeting; a freeze whose frame can't be fetched ends no meeting.
     */
    @Test
    public void peersFreezeOpensTheEditorAndCarriesALine() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002"), carol = new CallsTest.Peer("1003");
        ScreenGroupCall meeting = inMeeting("bob", bob, carol);
        bob.send(bob.commands().freezeStart("f-bob", RemoteGuidanceTest.upload(server, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)), "64,48"));
        PhotoEditorView editor = showsFrame(meeting, 64);
        bob.send(bob.commands().freezeDraw("d-1", "f-bob", new DrawMessage("draw>line", "solid", "4,4>20,20>40,30", "4", "ffff0000", "")));
        SignedIn.waitFor(() -> editor.getCanvasView().hasOthersDraw("01001"));
        assertTrue("bob's line is not on her frame", editor.getCanvasView().hasOthersDraw("01001"));
        RemoteGuidanceTest.drawsALine(editor);
        reaches("\"action\":\"draw>line\"", "\"freezeid\":\"f-bob\"", bob, carol);
        backToVideo(meeting, editor);

        bob.send(bob.commands().freezeStop("f-bob"));
        carol.send(carol.commands().freezeStart("f-carol", RemoteGuidanceTest.upload(server, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)), "48,64"));
        showsFrame(meeting, 48);
        carol.send(carol.commands().freezeStop("f-carol"));
        bob.send(bob.commands().freezeStart("f-bob2", RemoteGuidanceTest.upload(server, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)), "64,48"));
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        SignedIn.clickPositive(); // her yes to bob's freeze over carol's
        showsFrame(meeting, 64);
        backToVideo(meeting, editor);

        bob.send(bob.commands().freezeStop("f-bob2"));
        bob.send(bob.commands().freezeStart("f-gone", server.url() + "/files/gone.jpg", "64,48"));
        SignedIn.waitFor(editor::isShown);
        assertTrue(editor.isShown() && !meeting.isFinishing() && ScreenGroupCall.getSipSession(meeting).isConnected());
        backToVideo(meeting, editor);
        meeting.onBackPressed();
        assertTrue("her back key with no editor open left no meeting", meeting.isFinishing());
    }

    /** Her back key on the open photo editor: the editor closes and she is in the meeting's video, still connected. */
    private static void backToVideo(ScreenGroupCall meeting, PhotoEditorView editor) throws InterruptedException {
        meeting.onBackPressed();
        SignedIn.waitFor(() -> !editor.isShown());
        assertTrue("not back in the meeting's video", !editor.isShown() && meeting.isNormalState()
                && !meeting.isFinishing() && ScreenGroupCall.getSipSession(meeting).isConnected());
    }

    /** The photo editor of the meeting, once it shows a frame of this width. */
    private static PhotoEditorView showsFrame(ScreenGroupCall meeting, int width) throws InterruptedException {
        SignedIn.waitFor(() -> ScreenGroupCall.getPhotoEditor(meeting) != null && ScreenGroupCall.getPhotoEditor(meeting).isShown()
                && ScreenGroupCall.getPhotoEditor(meeting).getmBitmap() != null && ScreenGroupCall.getPhotoEditor(meeting).getmBitmap().getWidth() == width);
        PhotoEditorView editor = ScreenGroupCall.getPhotoEditor(meeting);
        assertTrue("no frame shown", editor != null && editor.isShown() && editor.getmBitmap().getWidth() == width);
        return editor;
    }

    /** alice in her meeting with these peers, her participant sheet open on its chairman panel once her role arrives. */
    private ScreenGroupCall chairing(CallsTest.Peer... peers) throws Exception {
        ScreenGroupCall meeting = inMeeting("alice", peers);
        meeting.findViewById(R.id.btnParticipants).performClick();
        View cameras = meeting.findViewById(R.id.btnActionAllCamera);
        SignedIn.waitFor(() -> cameras.getVisibility() == View.VISIBLE);
        assertEquals("no chairman controls", View.VISIBLE, cameras.getVisibility());
        meeting.findViewById(R.id.ivSetting).performClick();
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.scvMeetingSetting).getVisibility());
        return meeting;
    }

    /** Waits until each peer has a command holding both texts. */
    private static void reaches(String text, String other, CallsTest.Peer... peers) throws Exception {
        for (CallsTest.Peer peer : peers) {
            SignedIn.waitFor(() -> peer.messages.stream().anyMatch(m -> m.contains(text) && m.contains(other)));
            assertTrue(peer.userId + ": " + peer.messages, peer.messages.stream().anyMatch(m -> m.contains(text) && m.contains(other)));
        }
    }

    /** The intent of the last activity of this class that the screen started for a result, or null. */
    private static Intent started(Activity screen, Class<?> type) {
        Intent found = null;
        for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            // (past the permissions the meeting screen asked for)
            if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) found = next.intent;
        }
        return found;
    }

    private static String texts(View view) {
        return SignedIn.texts(view).trim();
    }

    /**
     * Jobs 32, 57: once a call has ended (bob's, which he cancels as it rings), the push of another ongoing meeting
     * shows it as the first push did. (Joining a meeting marks alice busy nowhere; a call does, until its end reaches
     * the app's GlobalBroadcastReceiver.)
     */
    @Test
    public void pushAfterACallShowsTheMeeting() throws Exception {
        CallsTest.Peer bob = new CallsTest.Peer("1002");
        CallSession ringing = bob.dial("01001");
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ScreenAV.class.getName(), next[0].getComponent().getClassName());
        ringing.o();
        SignedIn.waitFor(() -> bob.ended == 487);
        String id = saves("bob", "Site survey", "", 0, "1001,0");
        pushed(id);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        boolean[] shown = new boolean[1];
        SignedIn.waitFor(() -> {
            for (Intent started; (started = Shadows.shadowOf(home).getNextStartedActivity()) != null; ) {
                shown[0] |= id.equals(started.getStringExtra("meetingId"));
            }
            return shown[0] |= Shadows.shadowOf(notifications).getNotification(id, 700) != null;
        });
        assertTrue("the meeting shows neither its screen nor its notice", shown[0]);
    }

    /** Job 57: a push of a new meeting of bob's that starts later shows its notice and adds it to the meeting tab. */
    @Test
    public void pushedUpcomingMeetingAppearsInMeetingTab() throws Exception {
        listed("Weekly review");
        String id = saves("bob", "Site survey", "", 2 * 3600, "1001,0");
        pushed(id);
        assertEquals("Site survey", listed("Site survey").getTitle());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get("android.text")).contains(id)).count());
    }

    /** The push of a new meeting of this id to alice, as the push service hands it to the app (each message its own id). */
    private static void pushed(String id) {
        FaceproFirebaseMessagingService push = Robolectric.setupService(FaceproFirebaseMessagingService.class);
        push.onMessageReceived(new RemoteMessage.Builder("facepro@fcm.googleapis.com").addData("type", "mcc")
                .addData("mcc_id", id).addData("mcc_event", "1").addData("to", "1001").addData("message_id", "m-" + System.nanoTime()).build());
    }

    /** ScreenJoinMeetingById opened from the meeting tab, with this id and password given and its join button pressed. */
    private ScreenJoinMeetingById joinById(String id, String password) {
        home.findViewById(R.id.join_meeting).performClick();
        Intent shown = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenJoinMeetingById.class.getName(), shown.getComponent().getClassName());
        ScreenJoinMeetingById join = Robolectric.buildActivity(ScreenJoinMeetingById.class, shown).setup().get();
        ((EditText) join.findViewById(R.id.etMeetingId)).setText(id);
        ((EditText) join.findViewById(R.id.etMeetingPassword)).setText(password);
        join.findViewById(R.id.btJoin).performClick();
        return join;
    }

    /** The meeting screen that the join opens, once the user allows the camera and microphone it asks for. */
    private static Intent joined(ScreenJoinMeetingById join) throws InterruptedException {
        SignedIn.waitFor(() -> Shadows.shadowOf(join).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(join).getLastRequestedPermission();
        assertNotNull("the meeting was not joined", asked);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        join.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = Shadows.shadowOf(join).getNextStartedActivity()) != null);
        assertNotNull("no meeting screen", next[0]);
        return next[0];
    }

    /** alice in the ongoing meeting of this host with bob and carol, which these peers are in: she joins it by its id, and her meeting screen connects. */
    private ScreenGroupCall inMeeting(String host, CallsTest.Peer... peers) throws Exception {
        String id = saves(host, "Line check", "", 0, "1001,0,1002,0,1003,0");
        for (CallsTest.Peer peer : peers) {
            peer.call = CallSession.q(peer.stack, null);
            peer.call.t("sip:mcu" + id + "@127.0.0.1", null);
        }
        ScreenGroupCall meeting = Robolectric.buildActivity(ScreenGroupCall.class, joined(joinById(id, ""))).setup().get();
        SignedIn.waitFor(() -> ScreenGroupCall.getSipSession(meeting).isConnected());
        assertTrue("the meeting's focus did not answer", ScreenGroupCall.getSipSession(meeting).isConnected());
        return meeting;
    }

    /** The meeting of this title in the meeting tab, once it shows there (at most 20 s). */
    private MCUMeeting listed(String title) throws InterruptedException {
        MCUMeeting[] found = new MCUMeeting[1];
        SignedIn.waitFor(() -> (found[0] = inMeetingTab(title)) != null);
        assertNotNull("the meeting tab shows no " + title, found[0]);
        return found[0];
    }

    private MCUMeeting inMeetingTab(String title) {
        for (Fragment tab : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (!(tab instanceof MeetingListFragment) || tab.getView() == null) continue;
            ExpandableListAdapter list = ((ExpandableListView) ReflectionHelpers.getField(tab, "meetingList")).getExpandableListAdapter();
            for (int g = 0; list != null && g < list.getGroupCount(); g++) {
                for (int c = 0; c < list.getChildrenCount(g); c++) {
                    Object item = list.getChild(g, c);
                    if (item instanceof MCUMeeting && title.equals(((MCUMeeting) item).getTitle())) return (MCUMeeting) item;
                }
            }
        }
        return null;
    }

    /** bob's row in the meeting's open participant list, once it shows him attending, or not attending. */
    private static View bobsRow(ScreenGroupCall meeting, boolean attending) throws InterruptedException {
        return row(meeting, "01002", R.string.participant_attending, attending);
    }

    /** This participant's row in the meeting's open participant list, once it shows this text, or no longer does. */
    private static View row(ScreenGroupCall meeting, String userId, int text, boolean shows) throws InterruptedException {
        RecyclerView list = meeting.findViewById(R.id.recyclerView);
        String shown = meeting.getString(text);
        View[] row = new View[1];
        SignedIn.waitFor(() -> (row[0] = rowOf(list, userId)) != null && SignedIn.texts(row[0]).contains(shown) == shows);
        assertTrue(userId + "'s row: " + (row[0] == null ? "none" : SignedIn.texts(row[0])), row[0] != null && SignedIn.texts(row[0]).contains(shown) == shows);
        return row[0];
    }

    /** Picks this entry of the menu that a tap on this row opens. */
    private static void picks(ScreenGroupCall meeting, View row, int item) {
        row.performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (meeting.getString(item).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the menu offers no " + meeting.getString(item));
    }

    /** The row of the participant list that shows this participant, once laid out, or null. */
    private static View rowOf(RecyclerView list, String userId) {
        List<Object> items = ((ParticipantAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && userId.equals(((MCUMeetingParticipant) items.get(i)).getContact().getUserId())) return row.itemView;
        }
        return null;
    }

    /**
     * The host's (alice's or bob's) client saves a meeting of an hour with this password, starting in that many seconds (0: now), with
     * these participants ("id,role,..."), as his app does (code 192, create); returns its id.
     */
    private String saves(String host, String topic, String password, long startsIn, String participants) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        FormBody form = new FormBody.Builder().add("x", "192").add("act", "create").add("chairman_vmeetid", "alice".equals(host) ? "01001" : "01002")
                .add("user_secret", "sip-" + host).add("topic", topic).add("password", password).add("duration", "3600")
                .add("timezone", "0").add("start_now", startsIn == 0 ? "1" : "0")
                .add("start_time", utc.format(new Date(System.currentTimeMillis() + startsIn * 1000)))
                .add("vmeetid_list", participants).build();
        try (Response reply = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/service/syncx.php").post(form).build()).execute()) {
            return new JSONObject(reply.body().string()).getString("meeting_id");
        }
    }
}
