package org.norlevan.ngn.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.engine.SessionManager;

/**
 * The engine signs an account in with the SIP server (the doubango stand-in's registrar) and
 * the app hears of it through the registration broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NgnApplication.class)
public class SipRegistrationTest {

    private final List<NgnRegistrationEventTypes> events = new CopyOnWriteArrayList<>();

    private void signIn(String userId) {
        ConfigurationStore store = ConfigurationStore.getInstance();
        store.putString("NETWORK_REALM", "sip.example");
        store.putString("IDENTITY_IMPI", userId);
        store.putString("IDENTITY_PASSWORD", "token-" + userId);
        store.putString("NETWORK_PCSCF_HOST", "sip.example");
        store.putInt("NETWORK_PCSCF_PORT", 5088, true);
        NgnApplication.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                events.add(args.getEventType());
            }
        }, new IntentFilter(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT));
    }

    private void waitFor(NgnRegistrationEventTypes type) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(type); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + type + " in " + events, events.contains(type));
    }

    @Test
    public void loginRegistersAndAnnouncesRegistrationOk() throws Exception {
        signIn("0100001");
        NgnSipService sip = SessionManager.getInstance().getSipService();
        sip.start();

        sip.login(3);

        waitFor(NgnRegistrationEventTypes.REGISTRATION_OK);
        assertTrue(sip.isRegistered());
        assertEquals("sip:0100001@sip.example", sip.getOwnUri());
    }

    @Test
    public void proxyHostWithoutPortStillRegisters() throws Exception {
        signIn("0100003");
        ConfigurationStore store = ConfigurationStore.getInstance();
        store.putInt("NETWORK_PROXY_TYPE", 1, true);
        store.putString("NETWORK_PROXY_HOST", "proxy.example");
        try {
            NgnSipService sip = new NgnSipService();
            sip.start();
            sip.login(3);

            waitFor(NgnRegistrationEventTypes.REGISTRATION_OK);
        } finally {
            store.putInt("NETWORK_PROXY_TYPE", 0, true); // put back for the tests after
        }
    }

    @Test
    public void registrationTakenOverByAnotherDeviceSignsOutWithCode500() throws Exception {
        signIn("0100002");
        NgnSipService first = new NgnSipService();
        first.start();
        first.login(3);
        waitFor(NgnRegistrationEventTypes.REGISTRATION_OK);
        events.clear();

        // The same account registers from a second device: the server takes the registration
        // over and tells the first.
        NgnSipService second = new NgnSipService();
        second.start();
        second.login(3);

        waitFor(NgnRegistrationEventTypes.REGISTRATION_REPLACED);
        // the SIP thread stores the code right after it broadcasts the event
        for (int i = 0; i < 200 && SessionManager.getPreferences().getInt("LOGOUT_CODE", -1) != 500; i++) Thread.sleep(20);
        assertEquals(500, SessionManager.getPreferences().getInt("LOGOUT_CODE", -1));
        SessionManager.getPreferences().putInt("LOGOUT_CODE", -1, true); // put back for the tests after
    }
}
