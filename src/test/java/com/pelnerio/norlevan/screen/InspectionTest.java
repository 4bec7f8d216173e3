package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.push.FaceproFirebaseMessagingService;
import com.pelnerio.norlevan.screen.ui.InspectionItem;
import com.pelnerio.norlevan.screen.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.notification.NotificationEngine;
import oauth.OAuthClient;
import replacement.appserver.AppServer;
import replacement.inspection.InspectionServer;

/** Inspection work (jobs 46-48, 52) against the inspection server's replacement, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class InspectionTest {
    private InspectionServer server;
    private AppServer appServer;
    private Activity home;

    /** Alice signs in on the app server's replacement, whose login reply names the inspection server. */
    @Before
    public void signIn() throws Exception {
        server = new InspectionServer(0);
        server.addTask("shipping", 7, "Northwind Lines", "T1", "Hull check", "alice");
        server.addTask("shipping", 7, "Northwind Lines", "T2", "Deck check", "bob");
        server.addTask("shipbuilding", 9, "Yard One", "T3", "Weld audit", "alice");
        appServer = new AppServer(0);
        appServer.setInspectionServer(server);
        home = SignedIn.as(appServer, "alice", "alice-pass");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    @After
    public void signOut() {
        SignedIn.signOut();
        appServer.close();
        server.close();
    }

    /** The access token of alice's session, which the inspection server takes as its secret. */
    private static String token() {
        return NotificationEngine.getInstance().getAccessToken();
    }

    /** Job 46: More → Inspection lists alice's tasks from the server, and a task opens in the web view. */
    @Test
    public void myTasksOpenInTheWebView() throws Exception {
        home.findViewById(R.id.inspection).performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenInspectionNew.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ScreenInspectionNew.class, next).setup().get();
        android.view.View root = screen.getWindow().getDecorView();
        RecyclerView[] tasks = new RecyclerView[1];
        waitFor(() -> {
            root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            tasks[0] = root.findViewById(R.id.list);
            return tasks[0] != null && tasks[0].getAdapter() != null && tasks[0].getAdapter().getItemCount() == 2;
        });
        RecyclerView.Adapter rows = tasks[0].getAdapter();
        String[] names = {"Hull check", "Weld audit"};
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder row = rows.createViewHolder(tasks[0], rows.getItemViewType(i));
            rows.bindViewHolder(row, i);
            assertTrue(SignedIn.texts(row.itemView).contains(names[i]));
        }

        tasks[0].getChildAt(0).performClick();
        Intent web = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        Uri page = Uri.parse(web.getStringExtra("url"));
        assertEquals(server.url() + "/index.html", page.buildUpon().clearQuery().build().toString());
        assertEquals("T1", page.getQueryParameter("task"));
        assertEquals(server.url() + "/api.php", page.getQueryParameter("server"));
        assertEquals(token(), page.getQueryParameter("token"));
    }

    /** Job 49: bob's work order pushed with the home screen in front opens the task. */
    @Test
    public void aWorkOrderPushedWithTheHomeScreenInFrontOpensTheTask() throws Exception {
        Robolectric.setupService(FaceproFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("facepro@fcm.googleapis.com").addData("message_id", "m-" + System.nanoTime())
                        .addData("type", "workorder").addData("to", "1001").addData("task_id", "T1")
                        .addData("message", "Hull check").build());
        idle(100);
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull("the push opened nothing", next);
        assertEquals(ScreenInspectionNew.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ScreenInspectionNew.class, next).setup().get();
        Intent web = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("T1", Uri.parse(web.getStringExtra("url")).getQueryParameter("task"));
        assertEquals("Hull check", web.getStringExtra("title"));
    }

    /** The list of alice's inspections from the browser's My button: a tap on a row's title opens its task in the web view. */
    @Test
    public void aTappedTitleInTheListOpensTheTask() throws Exception {
        Activity browser = Robolectric.buildActivity(ScreenInspectionBrowser.class).setup().get();
        browser.findViewById(R.id.id_inspection_my).performClick();
        Activity screen = Robolectric.buildActivity(ScreenInspection.class, Shadows.shadowOf(browser).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.title).performClick();
        Intent web = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("T1", Uri.parse(web.getStringExtra("url")).getQueryParameter("task"));
    }

    /** A session that a later sign-in of the same account replaced lists nothing. */
    @Test
    public void aReplacedSessionListsNothing() throws Exception {
        assertTrue(new OAuthClient().login(appServer.address(), "alice", "alice-pass", null, null).has("access_token"));
        Intent list = new Intent(RuntimeEnvironment.getApplication(), ScreenInspection.class)
                .putExtra("InspectionType", 1).putExtra("InspectionServer", server.url() + "/");
        Activity screen = Robolectric.buildActivity(ScreenInspection.class, list).setup().get();
        idle(3000);
        assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * Job 47: the CSI screen makes a tab per category of the server's task list, fetches the web app's
     * offline pack, and opens a task offline from the pack served on the loopback.
     */
    @Test
    public void csiTasksOpenOfflineFromThePack() throws Exception {
        org.robolectric.android.controller.ActivityController<ScreenInspectionForCSI> controller =
                Robolectric.buildActivity(ScreenInspectionForCSI.class).setup();
        ScreenInspectionForCSI screen = controller.get();
        com.google.android.material.tabs.TabLayout tabs = screen.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(screen.getString(R.string.str_building), tabs.getTabAt(0).getText());
        assertEquals(screen.getString(R.string.str_operator), tabs.getTabAt(1).getText());

        File page = new File(app.notification.AppContext.getWebPackDir(), "xpwk-pack/index.html");
        waitFor(page::exists);
        InspectionItem item = new InspectionItem();
        item.task = "T1";
        item.name = "Hull check";
        screen.onItemOfflineClick(item);
        Intent web = Shadows.shadowOf(screen).getNextStartedActivity();
        String url = web.getStringExtra("url");
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("&offline=1"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("FaceProNative"));
        }
        controller.pause().stop().destroy();
    }

    /**
     * Job 48: the web app's bridge FaceProNative, called as the page calls it: it keeps the page's data, and
     * uploads the photos with the page's fields, then tells the page it is done.
     */
    @Test
    public void theWebAppBridgeKeepsDataAndUploads() throws Exception {
        String url = server.url() + "/index.html?task=T1&server=" + server.url() + "/api.php&token=" + token();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ShadowWebView web = Shadows.shadowOf(findWebView(screen.getWindow().getDecorView()));
        assertEquals(url, web.getLastLoadedUrl());
        Object bridge = web.getJavascriptInterface("FaceProNative");
        assertNotNull(bridge);

        call(bridge, "saveData", "task-T1", "rust on frame 12");
        assertEquals("rust on frame 12", call(bridge, "loadData", "task-T1"));

        File photo = File.createTempFile("hull", ".jpg");
        Files.write(photo.toPath(), new byte[1234]);
        call(bridge, "uploadFiles", server.url() + "/upload.php", "{\"task\":\"T1\",\"token\":\"" + token()
                + "\",\"filenum\":1,\"files\":[{\"path\":\"" + photo.getPath() + "\",\"name\":\"hull.jpg\"}]}");
        waitFor(() -> "javascript:setUploadFinished()".equals(web.getLastEvaluatedJavascript()));
        Map<String, String> upload = server.uploads().get(0);
        assertEquals("T1", upload.get("task"));
        assertEquals("hull.jpg:1234", upload.get("files"));

        call(bridge, "uploadFiles", server.url() + "/upload.php", "{\"token\":\"stale\",\"filenum\":1,\"files\":[{\"path\":\""
                + photo.getPath() + "\",\"name\":\"hull.jpg\"}]}");
        waitFor(() -> "javascript:setUploadFailed()".equals(web.getLastEvaluatedJavascript()));
        assertEquals(1, server.uploads().size());

        call(bridge, "closeActivity");
        assertTrue(screen.isFinishing());
        photo.delete();
    }

    /**
     * Jobs 40, 48: the web app's recordVideo opens the video camera, which with no camera closes without an exception;
     * a video that it records and that is accepted in its preview reaches the page with its length.
     */
    @Test
    public void theVideoCameraWithNoCameraClosesWithoutAnExceptionAndARecordedVideoReachesThePageWithItsLength() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // the main thread's uncaught exceptions (those of the screen's coroutines among them)
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_MEDIA_LOCATION);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                    .putExtra("url", server.url() + "/index.html?task=T1");
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            call(Shadows.shadowOf(findWebView(page.getWindow().getDecorView())).getJavascriptInterface("FaceProNative"), "recordVideo");
            Intent next = Shadows.shadowOf(page).getNextStartedActivity();
            assertEquals(R.id.videoFragment, next.getIntExtra(ScreenCameraMain.EXTRA_START_DESTINATION, 0));
            ScreenCameraMain camera = Robolectric.buildActivity(ScreenCameraMain.class, next).setup().get();
            waitFor(camera::isFinishing);
            idle(500);
            assertEquals("[]", thrown.toString());

            // the camera's recorder leaves the video in MediaStore, and the camera shows it in its preview
            next.getBundleExtra(ScreenCameraMain.EXTRA_ARGS).putString("argsUri", CameraScreensTest.recorded("VID_hull.mp4", 9).toString());
            ScreenCameraMain preview = Robolectric.buildActivity(ScreenCameraMain.class,
                    next.putExtra(ScreenCameraMain.EXTRA_START_DESTINATION, R.id.previewFragment)).setup().get();
            waitFor(() -> preview.findViewById(R.id.btnAccept) != null && preview.findViewById(R.id.btnAccept).isShown());
            preview.findViewById(R.id.btnAccept).performClick();
            Shadows.shadowOf(page).receiveResult(next, Shadows.shadowOf(preview).getResultCode(), Shadows.shadowOf(preview).getResultIntent());
            ShadowWebView web = Shadows.shadowOf(findWebView(page.getWindow().getDecorView()));
            waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("VID_hull.mp4"));
            assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("\"duration\":9"));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
    }

    /** Job 52: the scan button opens the QR scanner, and a scanned Wi-Fi code adds and joins that network, with the whole password. */
    @Test
    public void aScannedWifiCodeJoinsTheNetwork() throws Exception {
        Activity browser = Robolectric.buildActivity(ScreenInspectionBrowser.class).setup().get();
        browser.findViewById(R.id.id_inspection_scan).performClick();
        Intent scan = Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(ScreenCaptureQR.class.getName(), scan.getComponent().getClassName());

        Shadows.shadowOf(browser).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "WIFI:S:Plant-4;T:WPA;P:s3:cret;;"));
        WifiManager wifi = (WifiManager) browser.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        idle(200);
        WifiConfiguration joined = null;
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            if (network.SSID.equals("\"Plant-4\"")) joined = network;
        }
        assertNotNull(joined);
        assertEquals("\"s3:cret\"", joined.preSharedKey);
    }

    static Object call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        return bridge.getClass().getMethod(name, types).invoke(bridge, (Object[]) args);
    }

    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; waited < 10000 && !condition.getAsBoolean(); waited += 50) idle(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
