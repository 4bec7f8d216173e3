package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;

import com.pelnerio.facepro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.databinding.shared.LoginManager;
import app.engine.SessionManager;
import app.notification.NotificationEngine;
import oauth.OAuthClient;
import replacement.appserver.AppServer;

/** Sign-in through ScreenSignIn and LoginManager against the app server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The user signs in: the login reply's servers are kept, SIP registers, and the home screen opens. */
    @Test
    public void signInOpensHome() throws Exception {
        Activity screen = Robolectric.buildActivity(ScreenSignIn.class).setup().get();
        ((EditText) screen.findViewById(R.id.sign_in_server)).setText(server.address());
        ((EditText) screen.findViewById(R.id.sign_in_user)).setText("alice");
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText("alice-pass");
        screen.findViewById(R.id.sign_in_button).performClick();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            next = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("no screen after signing in", next);
        assertEquals(ScreenHome.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("login", false));
        assertEquals("01001", NotificationEngine.getInstance().getUserIdentity());
        assertEquals(server.url(), SessionManager.getServerUrl());
        assertTrue(NotificationEngine.getInstance().getSipService().isRegistered());
    }

    /**
     * The server's refusals reach the listener with their codes: a wrong password is 300, and a device whose
     * session another device has since taken over gets 500 with that device's name and time.
     */
    @Test
    public void refusalsReachTheListener() throws Exception {
        assertEquals(300, signIn("alice", "wrong", null).getInt("code"));
        org.json.JSONObject first = new OAuthClient().login(server.address(), "alice", "alice-pass", null, null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        BluetoothAdapter.getDefaultAdapter().setName("other phone");
        assertTrue(new OAuthClient().login(server.address(), "alice", "alice-pass", null, null).has("vmeet_id"));
        Bundle replaced = signIn("alice", "alice-pass", first.getString("access_token"));
        assertEquals(500, replaced.getInt("code"));
        assertEquals("other phone", replaced.getString("devicename"));
        assertTrue(replaced.getLong("time") > 0);
    }

    private Bundle signIn(String user, String password, String token) throws Exception {
        Bundle result = new Bundle();
        LoginManager login = new LoginManager(RuntimeEnvironment.getApplication());
        login.setServerUrl(server.url());
        login.setCredentials(user, password, token);
        login.setLoginListener(new LoginManager.LoginListener() {
            public void onLoginSuccess() {
                result.putInt("code", 0);
            }

            public void onError(int errorCode, Bundle data) {
                if (data != null) result.putAll(data);
                result.putInt("code", errorCode);
            }

            public void onRegistrationOk() {
            }

            public void onRegistrationFailed(int code) {
            }
        });
        login.login();
        for (int i = 0; i < 100 && !result.containsKey("code"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return result;
    }
}
