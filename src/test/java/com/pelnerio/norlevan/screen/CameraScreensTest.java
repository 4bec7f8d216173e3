package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.navigation.fragment.NavHostFragment;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.camerax.VideoFragmentNew;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.notification.NotificationEngine;

/** The camera's other screens: recording on a remote command, and the media player. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void remoteStartRecordingCommandOpensTheVideoCamera() throws Exception {
        ActivityController<ScreenSetting> controller = Robolectric.buildActivity(ScreenSetting.class).setup();
        try {
            NotificationEngine.getInstance().onNormalCommandReceived("lead@chat",
                    new JSONObject().put("command", "start_recording"));
            shadowOf(Looper.getMainLooper()).idle();

            Intent camera = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull("the command opens a screen", camera);
            assertEquals(ScreenCameraMain.class.getName(), camera.getComponent().getClassName());
            assertEquals(R.id.videoFragment, camera.getIntExtra(ScreenCameraMain.EXTRA_START_DESTINATION, 0));
            assertTrue(camera.getBundleExtra(ScreenCameraMain.EXTRA_ARGS).getBoolean("auto_recording"));
            assertEquals("lead@chat", camera.getBundleExtra(ScreenCameraMain.EXTRA_ARGS).getString("from"));
            // the camera it opens shows the video camera (its activity context has a display, as on a device)
            System.setProperty("robolectric.createActivityContexts", "true");
            ScreenCameraMain main = Robolectric.buildActivity(ScreenCameraMain.class, camera).setup().get();
            NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_camera);
            assertTrue(host.getChildFragmentManager().getFragments().get(0) instanceof VideoFragmentNew);
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playerShowsThePhotoThenPlaysTheVideoAndClosesAfterTheLast() throws Exception {
        File photo = new File(app.getFilesDir(), "site.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File video = new File(app.getFilesDir(), "repair.mp4");
        Intent intent = new Intent(app, ScreenVideoPlayer.class).putStringArrayListExtra("VP-playlist",
                new ArrayList<>(Arrays.asList(photo.getPath(), video.getPath())));
        ScreenVideoPlayer player = Robolectric.buildActivity(ScreenVideoPlayer.class, intent).setup().get();

        assertEquals(View.VISIBLE, player.findViewById(R.id.player_photo_view).getVisibility());
        assertEquals("site.png", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        player.findViewById(R.id.next_photo).performClick();

        VideoView videoView = player.findViewById(R.id.player_video_view);
        assertEquals(View.GONE, player.findViewById(R.id.player_photo_view).getVisibility());
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        assertEquals("repair.mp4", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue("the last item ends the player", player.isFinishing());
    }
}
