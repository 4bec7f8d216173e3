// Kept out of src/test/java until ConferenceCallMaker, ScreenAV, ScreenGroupCall and DataChannelControlManager are
// in the build (they wait for BaseScreen, the custom views and the AR pieces they call): then it moves to
// src/test/java/com/pelnerio/norlevan/screen/.
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.AvCallSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.conference.ConferenceCallMaker;
import app.databinding.shared.LoginManager;
import app.meeting.api.MeetingApi;
import replacement.appserver.AppServer;

/**
 * A 1:1 call and a meeting through the app's own classes on the stand-ins: alice signs in (LoginManager against
 * the app server's replacement, SIP through the doubango stand-in), calls bob, whose engine in the same process
 * answers; ScreenAV shows the call and its in-call commands reach bob as SIP MESSAGE bodies (the data channel's
 * native library can't be had, org.webrtc is instrumented). Then alice creates a meeting on the app server and
 * joins it: the stand-in's conference focus answers and ScreenGroupCall holds the meeting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.webrtc")
public class CallsTest {
    private AppServer server;
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        server = new AppServer(0);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter(NgnInviteEventArgs.ACTION_INVITE_EVENT, NgnMessagingEventArgs.ACTION_MESSAGING_EVENT,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT));
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void oneToOneCallConnectsAndCarriesCommands() throws Exception {
        NgnSipService bob = registerSecondEngine("01002", "sip-bob");
        signIn("alice", "alice-pass");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        int sessionId = new ConferenceCallMaker(from).callAudioVideo("01002");
        assertTrue("no call placed: " + sessionId, sessionId > 0);
        Intent shown = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(ScreenAV.class.getName(), shown.getComponent().getClassName());
        ScreenAV call = Robolectric.buildActivity(ScreenAV.class, shown).setup().get();

        // bob's engine answers the INVITE the stand-in's proxy hands it
        AvCallSession incoming = AvCallSession.findSessionById(waitForInvite(NgnInviteEventTypes.INCOMING).getSessionId());
        assertNotNull(incoming);
        assertTrue(incoming.acceptCall());
        waitFor(() -> ScreenAV.getSipSession(call).isConnected(), "the call did not connect");

        // an in-call command from alice's screen reaches bob as a SIP MESSAGE of the command type
        call.conferenceController.sendMicrophoneState("", false);
        Intent message = waitForBroadcast(i -> NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(i.getAction())
                && DataChannelControlManager.CONTENT_TYPE.equals(i.getStringExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE)));
        NgnMessagingEventArgs args = message.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        assertTrue(new JSONObject(new String(args.getPayload())).toString().contains("microphone"));
        bob.unregister();
    }

    @Test
    public void createsAndJoinsMeeting() throws Exception {
        signIn("alice", "alice-pass");
        MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
        meeting.setTitle("Pump inspection");
        meeting.getParticipants().addParticipant(new MCUMeetingParticipant(new NgnContact("01002", "bob", "Bob Keller")));
        JSONObject saved = MeetingApi.saveMeeting(meeting, false);
        assertEquals(1, saved.getInt("code"));
        MCUMeeting created = MeetingApi.parseMeeting(saved.getJSONObject("meeting"));
        created.setMcuId(MeetingApi.getMcuId(created.getId()));
        assertNotNull(created.getMcuId());

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(new ConferenceCallMaker(from).joinMeeting(created) > 0);
        Intent shown = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(ScreenGroupCall.class.getName(), shown.getComponent().getClassName());
        ScreenGroupCall group = Robolectric.buildActivity(ScreenGroupCall.class, shown).setup().get();
        waitFor(() -> ScreenGroupCall.getSipSession(group).isConnected(), "the meeting's focus did not answer");
        assertEquals(created.getId(), ScreenGroupCall.getMeeting(group).getId());
    }

    // ---- helpers

    /** A second account's engine in this process, registered with the stand-in's registrar. */
    private NgnSipService registerSecondEngine(String userId, String password) throws Exception {
        // The realm and proxy the app server's sign-in reply hands out (the doubango stand-in's).
        ConfigurationStore store = ConfigurationStore.getInstance();
        store.putString("NETWORK_REALM", "127.0.0.1");
        store.putString("NETWORK_PCSCF_HOST", "127.0.0.1");
        store.putInt("NETWORK_PCSCF_PORT", 5088, true);
        store.putString("IDENTITY_IMPI", userId);
        store.putString("IDENTITY_PASSWORD", password);
        NgnSipService sip = new NgnSipService();
        sip.start();
        sip.login(3);
        waitForBroadcast(i -> {
            NgnRegistrationEventArgs a = i.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            return a != null && a.getEventType() == NgnRegistrationEventTypes.REGISTRATION_OK;
        });
        broadcasts.clear();
        return sip;
    }

    private void signIn(String user, String password) throws Exception {
        Bundle result = new Bundle();
        LoginManager login = new LoginManager(RuntimeEnvironment.getApplication());
        login.setServerUrl(server.url());
        login.setCredentials(user, password, null);
        login.setLoginListener(new LoginManager.LoginListener() {
            public void onLoginSuccess() {
            }

            public void onError(int errorCode, Bundle data) {
                result.putInt("code", errorCode);
            }

            public void onRegistrationOk() {
                result.putInt("code", 0);
            }

            public void onRegistrationFailed(int code) {
                result.putInt("code", code);
            }
        });
        login.login();
        waitFor(() -> result.containsKey("code"), "no sign-in result");
        assertEquals(0, result.getInt("code"));
    }

    private NgnInviteEventArgs waitForInvite(NgnInviteEventTypes type) throws Exception {
        Intent i = waitForBroadcast(b -> {
            if (!NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(b.getAction())) return false;
            NgnInviteEventArgs a = b.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            return a != null && a.getEventType() == type;
        });
        return i.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
    }

    interface Check<T> {
        boolean test(T t) throws Exception;
    }

    interface Condition {
        boolean met() throws Exception;
    }

    private Intent waitForBroadcast(Check<Intent> check) throws Exception {
        for (int n = 0; n < 300; n++) {
            for (Intent i : broadcasts) {
                if (check.test(i)) return i;
            }
            idle();
        }
        throw new AssertionError("no such broadcast among " + broadcasts);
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

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) f.addAction(a);
        return f;
    }
}
