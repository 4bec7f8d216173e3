package com.pelnerio.norlevan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.screen.ScreenInspectionNew;
import com.pelnerio.norlevan.screen.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.engine.SessionManager;
import app.settings.UserAccount;

/** Push messages (job 57) handed to the app's receivers as the push services deliver them, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void signIn() {
        NgnProject.initialize();
        app = RuntimeEnvironment.getApplication();
        ConfigurationStore store = ConfigurationStore.getInstance();
        store.putString("IDENTITY_IMPI", "01001");
        store.putString("IDENTITY_ACCESS_TOKEN", "alice-token");
        store.putString("XPERT_INSPECTION_SERVER", "http://127.0.0.1:9");
        store.putInt("LOGOUT_CODE", -1, true);
        SessionManager.refresh();
        UserAccount.resetInstance();
    }

    @After
    public void signOut() {
        ConfigurationStore store = ConfigurationStore.getInstance();
        for (String key : new String[]{"IDENTITY_IMPI", "IDENTITY_ACCESS_TOKEN", "XPERT_INSPECTION_SERVER"}) store.putString(key, "");
        store.commit();
        SessionManager.refresh();
    }

    /** Job 49: a work order pushed through Firebase opens ScreenInspectionNew, which opens the task's page. */
    @Test
    public void aWorkOrderOpensItsTask() {
        firebase("m-" + System.nanoTime(), "workorder", "1001", "task_id", "T7", "message", "Pump check");
        Intent order = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenInspectionNew.class.getName(), order.getComponent().getClassName());
        assertEquals("T7", order.getStringExtra("taskId"));

        ScreenInspectionNew screen = Robolectric.buildActivity(ScreenInspectionNew.class, order).setup().get();
        Intent web = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("T7", Uri.parse(web.getStringExtra("url")).getQueryParameter("task"));
        assertEquals("Pump check", web.getStringExtra("title"));
    }

    /** A push for another user, or one whose message id was handled already, is dropped (Baidu's path). */
    @Test
    public void pushesForOthersOrSeenBeforeAreDropped() {
        String seen = "m-" + System.nanoTime();
        baidu(seen, "1002");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        baidu(seen, "1001");
        assertEquals(ScreenInspectionNew.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        baidu(seen, "1001");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    /**
     * Job 58: a call pushed while the app is in the background shows the incoming-call notification; tapping it reaches
     * NotificationReceiver, which opens the app's main screen with the call action.
     */
    @Test
    public void aCallNotificationOpensTheApp() throws Exception {
        boolean foreground = com.pelnerio.norlevan.NorleVan.inForeground;
        com.pelnerio.norlevan.NorleVan.inForeground = false; // the app is in the background when the push comes
        try {
            firebase("m-" + System.nanoTime(), "call", "1001", "from", "Bob Keller", "message", "Bob Keller is calling");
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification call = null;
            for (Notification shown : Shadows.shadowOf(manager).getAllNotifications()) {
                if (shown.contentIntent != null) call = shown;
            }
            assertNotNull("no call notification", call);
            call.contentIntent.send();
            ShadowLooper.idleMainLooper();
            Intent main = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(Main.class.getName(), main.getComponent().getClassName());
            assertEquals(2, main.getIntExtra("action", -1));
            assertEquals("open", main.getStringExtra("actionClick"));
        } finally {
            com.pelnerio.norlevan.NorleVan.inForeground = foreground;
        }
    }

    private void firebase(String id, String type, String to, String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("facepro@fcm.googleapis.com").setMessageId(id)
                .addData("message_id", id).addData("type", type).addData("to", to);
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(FaceproFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        ShadowLooper.idleMainLooper();
    }

    /** Baidu hands its pass-through message (the app's JSON in custom_content, "data" inside) to onMessage. */
    private void baidu(String id, String to) {
        String content = "{\"title\":\"FacePro\",\"custom_content\":{\"data\":{\"message_id\":\"" + id
                + "\",\"type\":\"workorder\",\"to\":\"" + to + "\",\"task_id\":\"T8\",\"message\":\"Valve check\"}}}";
        new BaiduPushMessageReceiver().onMessage(app, content, null, 0, 0);
        ShadowLooper.idleMainLooper();
    }
}
