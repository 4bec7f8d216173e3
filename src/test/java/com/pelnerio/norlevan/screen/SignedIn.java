package com.pelnerio.norlevan.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.databinding.shared.LoginManager;
import app.engine.SessionManager;
import app.notification.NotificationEngine;
import app.settings.ContactLoader;
import replacement.appserver.AppServer;

/**
 * The signed-in state for the screens' tests: the account signs in through LoginManager against the app server's
 * replacement, registers with SIP, and the engine loads its data as ScreenHome has it do after the sign-in.
 */
final class SignedIn {
    private SignedIn() {
    }

    static void as(AppServer server, String user, String password) throws InterruptedException {
        // as after a sign-out: the build flags (a test of another application class may have loaded NgnProject
        // before NorleVan set them) and the contact cache (it may hold an engine of such a test)
        NgnProject.initialize();
        ContactLoader.getInstance().reset();
        SessionManager.getPreferences().putInt("LOGOUT_CODE", -1, true); // as ScreenSignIn does before signing in
        Bundle result = new Bundle();
        LoginManager login = new LoginManager(RuntimeEnvironment.getApplication());
        login.setServerUrl(server.url());
        login.setCredentials(user, password, null);
        login.setLoginListener(new LoginManager.LoginListener() {
            public void onLoginSuccess() {
                result.putInt("code", 0);
            }

            public void onError(int errorCode, Bundle data) {
                result.putInt("code", errorCode);
            }

            public void onRegistrationOk() {
            }

            public void onRegistrationFailed(int code) {
            }
        });
        login.login();
        waitFor(() -> result.containsKey("code"));
        if (result.getInt("code") != 0) throw new AssertionError("sign-in refused: " + result.getInt("code"));
        NgnSipService sip = SessionManager.getInstance().getSipService();
        sip.start();
        sip.login(3);
        waitFor(sip::isRegistered);
        NotificationEngine.getInstance().onLoggedIn(true); // as ScreenHome does when it opens after the sign-in
        waitFor(() -> !NotificationEngine.getInstance().getContactDirectory().getCugGroups().isEmpty());
    }

    /** Signs out as the app does, so that the next test finds no account signed in. */
    static void signOut() {
        SessionManager.getInstance().getSipService().logout();
        NotificationEngine.getInstance().onLoggedOut();
    }

    /** Leaves no session behind for the next test: SIP unregistered, the sign-in reset, no logout code. */
    static void clearSession() {
        NgnSipService sip = NotificationEngine.getInstance().getSipService();
        if (sip.isRegistered()) sip.unregister();
        NotificationEngine.getInstance().resetLogin();
        SessionManager.getPreferences().putInt("LOGOUT_CODE", -1, true);
    }

    /** Lets the main looper and the app's threads run until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) idle();
        idle();
    }

    static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
    }

    static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
    }

    /** The texts of the view and its children, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
