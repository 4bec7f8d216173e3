package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.push.FaceproFirebaseMessagingService;
import com.pelnerio.norlevan.screen.fragment.MeetingListFragment;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter;

import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.DialogEvent;
import org.doubango.tinyWRAP.MessagingEvent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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
        Host bob = new Host();
        ScreenGroupCall meeting = inMeeting("bob", bob);
        meeting.findViewById(R.id.btnParticipants).performClick();
        meeting.findViewById(R.id.ivSetting).performClick(); // a participant's raise-hand
        SignedIn.waitFor(() -> bob.commands.stream().anyMatch(c -> c.contains("\"command\":\"raise_hand\"")));
        assertTrue(bob.commands.toString(), bob.commands.stream().anyMatch(c -> c.contains("\"command\":\"raise_hand\"")
                && c.contains("\"target\":\"01002\"")));
    }

    /** Job 33: alice chairs her meeting; bob shows in it in her participant list, and his row's kick removes him. */
    @Test
    public void hostRemovesParticipant() throws Exception {
        Host bob = new Host();
        ScreenGroupCall meeting = inMeeting("alice", bob);
        meeting.findViewById(R.id.btnParticipants).performClick();
        RecyclerView list = meeting.findViewById(R.id.recyclerView);
        String attending = meeting.getString(R.string.participant_attending);
        View[] row = new View[1];
        SignedIn.waitFor(() -> (row[0] = rowOf(list, "01002")) != null && SignedIn.texts(row[0]).contains(attending));
        assertTrue("bob's row shows no " + attending, row[0] != null && SignedIn.texts(row[0]).contains(attending));
        row[0].performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertNotNull("bob's row opens no menu", menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (meeting.getString(R.string.menu_kick).equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        }
        SignedIn.waitFor(() -> bob.left);
        assertTrue("bob is still in the meeting", bob.left);
    }

    /** Job 57: a push of a new meeting of bob's that starts later shows its notice and adds it to the meeting tab. */
    @Test
    public void pushedUpcomingMeetingAppearsInMeetingTab() throws Exception {
        listed("Weekly review");
        String id = saves("bob", "Site survey", "", 2 * 3600, "1001,0");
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

    /** alice in the ongoing meeting of this host, which bob is in: she joins it by its id, and her meeting screen connects. */
    private ScreenGroupCall inMeeting(String host, Host bob) throws Exception {
        String id = saves(host, "Line check", "", 0, "1001,0,1002,0");
        bob.join("mcu" + id);
        ScreenGroupCall meeting = Robolectric.buildActivity(ScreenGroupCall.class, joined(joinById(id, ""))).setup().get();
        SignedIn.waitFor(() -> ScreenGroupCall.getSipSession(meeting).isConnected());
        assertTrue("the meeting's focus did not answer", ScreenGroupCall.getSipSession(meeting).isConnected());
        return meeting;
    }

    /**
     * bob in a meeting: a plain SIP peer on the doubango stand-in (his own stack, not the app's engine) that joins
     * the meeting's focus, keeps the in-call commands that reach him and knows when his call ends.
     */
    private final class Host extends SipCallback {
        final SipStack stack = new SipStack(this, "sip:127.0.0.1", "1002", "sip:1002@127.0.0.1");
        final List<String> commands = new CopyOnWriteArrayList<>();
        volatile boolean left;

        Host() {
            stack.setProxyCSCF("127.0.0.1", 5088, "udp", "ipv4");
            stack.start();
            new RegistrationSession(stack).register();
            hosts.add(this);
        }

        void join(String focus) {
            CallSession.q(stack, null).t("sip:" + focus + "@127.0.0.1", null);
        }

        @Override
        public int OnDialogEvent(DialogEvent e) {
            left |= e.c() == 903;
            return 0;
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
