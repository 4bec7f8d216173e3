package com.pelnerio.norlevan.screen;

import static com.pelnerio.norlevan.screen.AccountTest.signIn;
import static com.pelnerio.norlevan.screen.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.pelnerio.facepro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.engine.SessionManager;
import app.meeting.api.MeetingApi;
import app.notification.NotificationEngine;
import oauth.OAuthClient;
import replacement.appserver.AppServer;

/** The server's refusals as the app handles them: on the sign-in screen, in the background sign-in, from the web API. */
@RunWith(RobolectricTestRunner.class)
public class RefusalCodesTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(0);
        SessionManager.getPreferences().putInt("LOGOUT_CODE", -1, true);
    }

    @After
    public void stopServer() {
        SignedIn.clearSession();
        server.close();
    }

    /**
     * 300 (wrong password), 2600 (account disallowed), 9000 (licence full) and 2500 (a release the server no longer
     * serves) tell the user why on the sign-in screen.
     */
    @Test
    public void signInScreenTellsWhy() throws Exception {
        assertEquals(R.string.string_register_authorization_failed, refusal("alice", "wrong"));
        assertEquals(R.string.string_register_disallow, refusal("erin", "erin-pass"));
        server.setLicencedUsers(0);
        assertEquals(R.string.string_register_exceed_limitation, refusal("bob", "bob-pass"));
        server.setMinVersion(9, 0, 0);
        assertEquals(R.string.string_register_but_version_too_old, refusal("carol", "carol-pass"));
    }

    /**
     * 500: once another device has signed in to the account, the background sign-in with the old token is refused;
     * LOGOUT_CODE keeps it, and the home screen then signs out to the sign-in screen, which says so.
     */
    @Test
    public void replacedSessionSignsOut() throws Exception {
        ActivityController<ScreenHome> home = Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup();
        anotherDeviceSignsIn("alice", "alice-pass");
        signInAgainInTheBackground(home);
        assertTrue(waitFor(() -> SessionManager.getPreferences().getInt("LOGOUT_CODE", -1) == 500));
        home.pause().resume();
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(home.get()).getNextStartedActivity()) != null
                && ScreenSignIn.class.getName().equals(next[0].getComponent().getClassName())));
        Robolectric.buildActivity(ScreenSignIn.class, next[0]).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.signed_out_replaced),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // told once: the forgotten-password screen opened from there stays open
        assertFalse(Robolectric.buildActivity(ScreenForgotPassword_ChinaMobile.class).setup().get().isFinishing());
    }

    /** 401 from the web API (the account's token is no longer the current one) counts as signed in elsewhere. */
    @Test
    public void webApiRefusalSignsOut() throws Exception {
        Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup();
        anotherDeviceSignsIn("alice", "alice-pass");
        MeetingApi.getEndedMeetings(0);
        assertTrue(waitFor(() -> SessionManager.getPreferences().getInt("LOGOUT_CODE", -1) == 500));
    }

    /** The message string the sign-in screen shows for this sign-in. */
    private int refusal(String user, String password) throws InterruptedException {
        ShadowAlertDialog.reset();
        Activity screen = Robolectric.buildActivity(ScreenSignIn.class).setup().get();
        ((EditText) screen.findViewById(R.id.sign_in_server)).setText(server.address());
        ((EditText) screen.findViewById(R.id.sign_in_user)).setText(user);
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        int[] shown = new int[1];
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence message = dialog == null ? null : Shadows.shadowOf(dialog).getMessage();
            for (int id : new int[]{R.string.string_register_authorization_failed, R.string.string_register_disallow,
                    R.string.string_register_exceed_limitation, R.string.string_register_but_version_too_old}) {
                if (screen.getString(id).contentEquals(message == null ? "" : message)) shown[0] = id;
            }
            return shown[0] != 0;
        });
        return shown[0];
    }

    private void anotherDeviceSignsIn(String user, String password) {
        String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertNotNull(new OAuthClient().login(server.address(), user, password, null, null).optString("vmeet_id", null));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The registration is lost; a screen that resumes signs in again with the saved account (BaseScreen.onResume). */
    private void signInAgainInTheBackground(ActivityController<ScreenHome> home) throws InterruptedException {
        NgnSipService sip = NotificationEngine.getInstance().getSipService();
        sip.unregister();
        assertTrue(waitFor(() -> !sip.isRegistered()));
        home.pause().resume();
    }
}
