package com.pelnerio.facepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import replacement.appserver.AppServer;
import replacement.fileserver.FileServer;
import replacement.inspection.InspectionServer;

/**
 * The start command (README): starts the servers (the app server's replacement on the port of the app's
 * default server setting, with the inspection and file servers' replacements that its login reply names, and
 * the chat server through .ci/xmpp-server.sh when it is not running), then
 * Robolectric creates the manifest's Application and this launches the launcher activity with the MAIN
 * intent as Android does and follows the screens it starts. Where the splash screen's signature check stops
 * the run, it goes on at the sign-in screen that follows it, signs in as the server's account "alice", and
 * shows the home screen with her contacts: it prints the screen and its visible texts and saves a
 * screenshot to target/start/screen.png.
 * Not part of the test run (surefire runs *Test classes); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String SIGN_IN = "com.pelnerio.norlevan.screen.ScreenSignIn";
    private static final String TRUST_STORE = "/var/lib/facepro-xmpp/truststore.p12";

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startChatServer();
        try (AppServer server = startAppServer(context); InspectionServer inspection = new InspectionServer(0);
             FileServer files = new FileServer(0)) {
            server.setInspectionServer(inspection);
            server.setFileServer(files);
            System.out.println("App server: " + server.url() + ", inspection server: " + inspection.url() + ", file server: " + files.url());
            System.out.println("Application: " + context.getClass().getName());
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity shown = null;
            for (int hop = 0; intent != null && hop < 10; hop++) {
                String name = intent.getComponent().getClassName();
                Class<? extends Activity> screen;
                try {
                    screen = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + " is not in the build yet (build-excludes.txt)");
                    break;
                }
                System.out.println("Starting " + name);
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                if (name.equals(SIGN_IN)) {
                    signIn(activity, server.address(), "alice", "alice-pass");
                }
                intent = waitForNextScreen(activity, name.equals(SIGN_IN) ? 30 : Long.getLong("start.wait", 3));
                if (!activity.isFinishing() || shown == null) shown = activity;
                if (intent == null && name.endsWith(".ScreenSplash")) {
                    System.out.println("The splash screen's signature check stops the start here (no signing key is made"
                            + " for it); the start goes on behind it, at the sign-in screen.");
                    intent = new Intent().setClassName(context, SIGN_IN);
                }
            }
            if (shown == null) return;
            String texts = waitForSteadyTexts(shown, 30);
            System.out.println("Screen shown: " + shown.getClass().getName());
            System.out.print("Visible texts:\n" + texts);
            saveScreenshot(shown, new File("target/start/screen.png"));
        }
    }

    /** On the default server setting's port when it is free, else on any free port. */
    private static AppServer startAppServer(Context context) throws IOException {
        String address = context.getString(R.string.default_oauth_server);
        try {
            return new AppServer(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        } catch (IOException e) {
            return new AppServer(0);
        }
    }

    private static void startChatServer() throws InterruptedException {
        try (Socket ignored = new Socket("127.0.0.1", 5222)) {
            System.out.println("Chat server: running on 127.0.0.1:5222");
        } catch (IOException notRunning) {
            try {
                int exit = new ProcessBuilder("bash", ".ci/xmpp-server.sh").inheritIO().start().waitFor();
                System.out.println("Chat server: .ci/xmpp-server.sh exited with " + exit);
            } catch (IOException e) {
                System.out.println("Chat server: not started (" + e.getMessage() + ")");
            }
        }
        // this machine trusts the chat server's certificate, as a device trusts its CAs
        if (new File(TRUST_STORE).exists()) {
            System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    private static void signIn(Activity screen, String server, String user, String password) {
        ((EditText) screen.findViewById(R.id.sign_in_server)).setText(server);
        ((EditText) screen.findViewById(R.id.sign_in_user)).setText(user);
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText(password);
        System.out.println("Signing in as " + user + " at " + server);
        screen.findViewById(R.id.sign_in_button).performClick();
    }

    /** Lets the main looper run with the clock for up to the given time, until the screen starts another. */
    private static Intent waitForNextScreen(Activity activity, long seconds) throws InterruptedException {
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            idle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
        }
        return null;
    }

    /** The visible texts once they have stayed the same for 3 s (at most the given time). */
    private static String waitForSteadyTexts(Activity activity, long seconds) throws InterruptedException {
        String texts = "";
        long steady = 0;
        for (long waited = 0; waited < seconds * 1000 && steady < 3000; waited += 100) {
            idle();
            StringBuilder now = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), now);
            steady = now.toString().equals(texts) ? steady + 100 : 0;
            texts = now.toString();
        }
        return texts;
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
    }

    private static void saveScreenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
