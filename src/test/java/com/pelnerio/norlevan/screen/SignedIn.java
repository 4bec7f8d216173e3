package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.engine.SessionManager;
import app.notification.NotificationEngine;
import app.settings.ContactLoader;
import replacement.appserver.AppServer;

/**
 * The signed-in state for the screens' tests: the account signs in through ScreenSignIn against the app server's
 * replacement, registers with SIP, and the home screen that follows has the engine load its data.
 */
public final class SignedIn {
    private SignedIn() {
    }

    /** Signs in through ScreenSignIn and opens the home screen it starts, which loads the account's data. */
    public static Activity as(AppServer server, String user, String password) throws InterruptedException {
        // as after a sign-out: the build flags (a test of another application class may have loaded NgnProject
        // before NorleVan set them) and the contact cache (it may hold an engine of such a test)
        NgnProject.initialize();
        ContactLoader.getInstance().reset();
        Intent home = AccountTest.signIn(server, user, password);
        Activity screen = Robolectric.buildActivity(ScreenHome.class, home).setup().get();
        waitFor(() -> !NotificationEngine.getInstance().getContactDirectory().getCugGroups().isEmpty());
        return screen;
    }

    /** Signs out as the app does, so that the next test finds no account signed in. */
    public static void signOut() {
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
