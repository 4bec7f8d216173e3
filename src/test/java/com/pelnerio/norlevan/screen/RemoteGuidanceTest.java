package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.ar.core.ArCoreApk;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PhotoEditorView;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.sip.AvCallSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.notification.NotificationEngine;
import drawing.DrawMessage;
import replacement.appserver.AppServer;

/**
 * Remote guidance in a 1:1 video call (jobs 21 and 22): alice, in the field, signs in; bob, the expert, a plain SIP
 * peer on the doubango stand-in that sends what the expert's app sends, calls her and she answers on the call screen
 * that opens. AR guidance runs only where ARCore answers that it can, and the call follows this host's answer. Bob's freeze opens in alice's photo editor with his frame,
 * a line she draws on it reaches him as the freeze's draw command, and his stop closes it while the call goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteGuidanceTest {
    private AppServer server;
    private CallsTest.Peer bob;
    private ActivityController<ScreenAV> screen;

    @Before
    public void start() throws Exception {
        server = new AppServer(0);
        bob = new CallsTest.Peer("1002");
    }

    @After
    public void stop() throws Exception {
        for (AvCallSession s; (s = AvCallSession.findActiveSession()) != null; ) {
            s.hangup();
            AvCallSession.releaseSession(s);
        }
        CallsTest.Peer.stopAll();
        // the call screen goes as Android ends it once it finishes
        if (screen != null) screen.pause().stop().destroy();
        SignedIn.signOut();
        SignedIn.idle();
        server.close();
    }

    /** Job 21: ARCore answers that it can't run here; the call says so and turns the expert's guidance away. */
    @Test
    public void arGuidanceFollowsArCoresAnswer() throws Exception {
        ScreenAV call = bobCalls();
        ArCoreApk.Availability answer = ArCoreApk.getInstance().checkAvailability(call);
        assertFalse(answer.isSupported());
        assertTrue(ShadowToast.showedToast(call.getString(R.string.warning_arcore_not_support) + answer));

        // the expert takes alice's camera for guidance: without AR her side ends it and tells him so
        bob.send(bob.commands().remoteGuidanceState(alice(), alice(), true, false));
        String ended = bob.next("\"command\":\"remote_guidance\"");
        assertEquals("0", new JSONObject(ended).getString("value"));
        // and his AR start finds no guidance to run in
        bob.send(bob.commands().arCoreToggle(true));
        SignedIn.waitFor(() -> ShadowToast.showedToast(call.getString(R.string.warning_remote_not_started)));
        assertTrue(ShadowToast.showedToast(call.getString(R.string.warning_remote_not_started)));
        assertFalse(ScreenAV.getRemoteGuidanceInfo(call).isARCoreStarted());
    }

    /** Job 22: bob's freeze opens in alice's editor with his frame; her line reaches him as the freeze's draw command; his stop closes it. */
    @Test
    public void remoteFreezeOpensTheEditorAndCarriesALine() throws Exception {
        ScreenAV call = bobCalls();
        String frame = upload(server, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        bob.send(bob.commands().freezeStart("1700000000_01002", frame, "64,48"));
        PhotoEditorView editor = ScreenAV.getPhotoEditorView(call);
        SignedIn.waitFor(() -> call.isPhotoEditorShown() && editor.getmBitmap() != null);
        assertTrue(call.isPhotoEditorShown());
        assertEquals(64, editor.getmBitmap().getWidth());
        assertEquals(48, editor.getmBitmap().getHeight());

        drawsALine(editor);
        JSONObject line = new JSONObject(bob.next("\"action\":\"draw>line\""));
        assertEquals("freeze", line.getString("command"));
        assertEquals("1700000000_01002", line.getString("freezeid"));
        assertEquals(3, line.getString("value").split(">").length);

        // bob ends his freeze: her editor closes and the call goes on
        bob.send(bob.commands().freezeStop("1700000000_01002"));
        SignedIn.waitFor(() -> !call.isPhotoEditorShown());
        assertFalse(call.isPhotoEditorShown());
        assertTrue(AvCallSession.findActiveSession() != null && !call.isFinishing());
    }

    /** Job 22: with her filled-oval tool picked, bob's line still shows on her frame, drawn as the line it is. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void remoteLineShowsWhileHerOvalToolIsPicked() throws Exception {
        ScreenAV call = bobCalls();
        bob.send(bob.commands().freezeStart("1700000000_01002", upload(server, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)), "64,48"));
        PhotoEditorView editor = ScreenAV.getPhotoEditorView(call);
        SignedIn.waitFor(() -> call.isPhotoEditorShown() && editor.getmBitmap() != null);
        ScreenAV.getMainMenu(call).findViewById(R.id.vOvalFill).performClick();
        bob.send(bob.commands().freezeDraw("d-1", "1700000000_01002", new DrawMessage("draw>line", "solid", "4,4>20,20>40,30", "4", "ffff0000", "")));
        SignedIn.waitFor(() -> editor.getCanvasView().hasOthersDraw(alice()));

        View canvas = editor.getCanvasView();
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        int red = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                int p = shown.getPixel(x, y);
                if (Color.red(p) > 150 && Color.green(p) < 100 && Color.blue(p) < 100) red++;
            }
        }
        assertTrue("bob's red line is not drawn on her frame", red > 0);
    }

    /** Her own zoom tools, opened before any camera report: a tap on zoom out or in leaves the call on. */
    @Test
    public void localZoomTapBeforeAnyCameraReport() throws Exception {
        ScreenAV call = bobCalls();
        call.findViewById(R.id.incall_control_local_zoom).performClick();
        View menu = call.findViewById(R.id.ptzMenuLocal);
        SignedIn.waitFor(menu::isShown);
        for (int id : new int[] {R.id.ivZoomOut, R.id.ivZoomIn}) {
            long now = SystemClock.uptimeMillis();
            menu.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            menu.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        SignedIn.idle();
        assertTrue(AvCallSession.findActiveSession() != null && !call.isFinishing());
    }

    /** alice signed in; bob calls her, and she answers on the call screen that opens. */
    private ScreenAV bobCalls() throws Exception {
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        bob.dial(alice());
        SignedIn.waitFor(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        Intent shown = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenAV.class.getName(), shown.getComponent().getClassName());
        screen = Robolectric.buildActivity(ScreenAV.class, shown).setup();
        ScreenAV call = screen.get();
        call.findViewById(R.id.accept_call).performClick();
        SignedIn.waitFor(() -> bob.connected && call.conferenceController != null);
        assertTrue(bob.connected);
        return call;
    }

    private static String alice() {
        return NotificationEngine.getInstance().getUserIdentity();
    }

    /** A line drawn with a finger across the editor's canvas. */
    static void drawsALine(PhotoEditorView editor) {
        View canvas = editor.getCanvasView();
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 120, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 200, 120, 0));
    }

    /** The frame as a JPEG on the app server, where the expert's app uploads it; its url. */
    static String upload(AppServer server, Bitmap frame) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "frame.jpg", RequestBody.create(jpeg.toByteArray(), MediaType.parse("image/jpeg")))
                .build();
        Request request = new Request.Builder().url(server.url() + "/service/syncx.php?file=frame.jpg").post(body).build();
        try (Response reply = new OkHttpClient().newCall(request).execute()) {
            return server.url() + new JSONObject(reply.body().string()).getString("f");
        }
    }
}
