package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MeetingCommandFactory;
import com.pelnerio.norlevan.push.FaceproFirebaseMessagingService;
import com.pelnerio.norlevan.screen.fragment.MeetingListFragment;

import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.MessagingEvent;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tsip_message_event_type_t;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.notification.NotificationEngine;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import replacement.appserver.AppServer;

/**
 * Meetings (jobs 30-33, 57) signed in through ScreenSignIn on the app server's replacement. bob, the host of the
 * meetings alice doesn't chair, saves his meetings from his own client, as his app does (the numbered web API), and
 * takes part in them as a plain SIP peer on the doubango stand-in, whose focus holds the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
    private AppServer server;
    private Activity home;
    private final List<Host> hosts = new ArrayList<>();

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
        for (Host host : hosts) host.stack.stop();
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
        String id = bobSaves("Line check", "4321", 0, "");
        ScreenJoinMeetingById join = joinById(id, "1234");
        SignedIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(join.getString(R.string.string_meeting_password_mismatch), ShadowToast.getTextOfLatestToast());

        Intent meeting = joined(joinById(id, "4321"));
        assertEquals(ScreenGroupCall.class.getName(), meeting.getComponent().getClassName());
    }

    /** Job 33: in bob's meeting alice's screen knows its chairman from the start: her raised hand goes to bob. */
    @Test
    public void participantKnowsChairmanFromStart() throws Exception {
        Host bob = new Host();
        ScreenGroupCall meeting = inMeetingOf(bob);
        meeting.findViewById(R.id.btnParticipants).performClick();
        meeting.findViewById(R.id.ivSetting).performClick(); // a participant's raise-hand
        SignedIn.waitFor(() -> bob.commands.stream().anyMatch(c -> c.contains("\"command\":\"raise_hand\"")));
        assertTrue(bob.commands.toString(), bob.commands.stream().anyMatch(c -> c.contains("\"command\":\"raise_hand\"")
                && c.contains("\"target\":\"01002\"")));
    }

    /** Job 33: the chairman removes a participant from the meeting (his app's ban): she leaves it. */
    @Test
    public void hostRemovesParticipant() throws Exception {
        Host bob = new Host();
        ScreenGroupCall meeting = inMeetingOf(bob);
        String alice = NotificationEngine.getInstance().getUserIdentity();
        bob.send(alice, new MeetingCommandFactory(false, null).banParticipant(alice, true));
        SignedIn.waitFor(meeting::isFinishing);
        assertTrue("alice is still in the meeting", meeting.isFinishing());
        assertEquals(NgnInviteSession.InviteState.TERMINATED, ScreenGroupCall.getSipSession(meeting).getInviteState());
    }

    /** Job 57: a push of a new meeting of bob's that starts later shows its notice and adds it to the meeting tab. */
    @Test
    public void pushedUpcomingMeetingAppearsInMeetingTab() throws Exception {
        listed("Weekly review");
        String id = bobSaves("Site survey", "", 2 * 3600, "1001,0");
        FaceproFirebaseMessagingService push = Robolectric.setupService(FaceproFirebaseMessagingService.class);
        push.onMessageReceived(new RemoteMessage.Builder("facepro@fcm.googleapis.com").addData("type", "mcc")
                .addData("mcc_id", id).addData("mcc_event", "1").addData("to", "1001").addData("message_id", "m-" + id).build());
        assertEquals("Site survey", listed("Site survey").getTitle());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get("android.text")).contains(id)).count());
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

    /** alice in bob's ongoing meeting, which bob is in: she joins it by its id, and her meeting screen connects. */
    private ScreenGroupCall inMeetingOf(Host bob) throws Exception {
        String id = bobSaves("Line check", "", 0, "1001,0");
        bob.join("mcu" + id);
        ScreenGroupCall meeting = Robolectric.buildActivity(ScreenGroupCall.class, joined(joinById(id, ""))).setup().get();
        SignedIn.waitFor(() -> ScreenGroupCall.getSipSession(meeting).isConnected());
        assertTrue("the meeting's focus did not answer", ScreenGroupCall.getSipSession(meeting).isConnected());
        return meeting;
    }

    /**
     * bob in his meeting: a plain SIP peer on the doubango stand-in (his own stack, not the app's engine) that joins
     * the meeting's focus, keeps the in-call commands that reach him and sends commands as his app builds them.
     */
    private final class Host extends SipCallback {
        final SipStack stack = new SipStack(this, "sip:127.0.0.1", "1002", "sip:1002@127.0.0.1");
        final List<String> commands = new CopyOnWriteArrayList<>();

        Host() {
            stack.setProxyCSCF("127.0.0.1", 5088, "udp", "ipv4");
            stack.start();
            new RegistrationSession(stack).register();
            hosts.add(this);
        }

        void join(String focus) {
            CallSession.q(stack, null).t("sip:" + focus + "@127.0.0.1", null);
        }

        void send(String to, JsonMessage command) {
            command.setSender("01002");
            MessagingSession message = MessagingSession.j(stack);
            message.setToUri("sip:" + to + "@127.0.0.1");
            message.addHeader("Content-Type", DataChannelControlManager.CONTENT_TYPE);
            message.send(command.toJsonString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public int OnMessagingEvent(MessagingEvent e) {
            if (e.i() == tsip_message_event_type_t.tsip_i_message) {
                commands.add(new String(e.e().e(), StandardCharsets.UTF_8));
                e.h().accept();
            }
            return 0;
        }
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

    /**
     * bob's client saves a meeting of an hour with this password, starting in that many seconds (0: now), with
     * these participants ("id,role,..."), as his app does (code 192, create); returns its id.
     */
    private String bobSaves(String topic, String password, long startsIn, String participants) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        FormBody form = new FormBody.Builder().add("x", "192").add("act", "create").add("chairman_vmeetid", "01002")
                .add("user_secret", "sip-bob").add("topic", topic).add("password", password).add("duration", "3600")
                .add("timezone", "0").add("start_now", startsIn == 0 ? "1" : "0")
                .add("start_time", utc.format(new Date(System.currentTimeMillis() + startsIn * 1000)))
                .add("vmeetid_list", participants).build();
        try (Response reply = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/service/syncx.php").post(form).build()).execute()) {
            return new JSONObject(reply.body().string()).getString("meeting_id");
        }
    }
}
