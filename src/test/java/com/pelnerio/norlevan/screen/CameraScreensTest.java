package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.camerax.OutputDirectoryPathKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import permissions.PermissionUtils;
import replacement.appserver.AppServer;

/** The camera's other screens: recording on a remote command, the recorded videos, and the media player. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Job 43: More → Recorded videos lists the camera's videos with their durations; the one picked plays. */
    @Test
    public void recordedVideosListWithTheirDurationsAndThePickedOnePlays() throws Exception {
        AppServer server = new AppServer(0);
        try {
            Activity home = SignedIn.as(server, "alice", "alice-pass");
            recorded("VID_site.mp4", 5);
            recorded("VID_pump.mp4", 62);
            home.findViewById(R.id.recorded_videos).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
            shadowOf(app).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
            ScreenFilePicker picker = Robolectric.buildActivity(ScreenFilePicker.class, pick.intent).setup().get();
            RecyclerView list = picker.findViewById(R.id.list);
            SignedIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < 2; i++) {
                list.scrollToPosition(i);
                SignedIn.idle();
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                shown.append(SignedIn.texts(row)).append('|');
                if (SignedIn.texts(row).contains("VID_site")) row.performClick();
            }
            assertTrue(shown.toString(), shown.toString().contains("VID_site.mp4\n00:05\n|")
                    && shown.toString().contains("VID_pump.mp4\n01:02\n|"));
            picker.findViewById(R.id.btDone).performClick();
            shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

            Intent play = shadowOf(home).getNextStartedActivity();
            ScreenVideoPlayer player = Robolectric.buildActivity(ScreenVideoPlayer.class, play).setup().get();
            String path = shadowOf((VideoView) player.findViewById(R.id.player_video_view)).getVideoPath();
            assertTrue(path, path.endsWith("/VID_site.mp4") && new File(path).length() > 0);
        } finally {
            SignedIn.clearSession();
            server.close();
        }
    }

    /** A video as the camera's recorder leaves it in MediaStore (VideoFragmentNew's values): pending while written. */
    private void recorded(String name, int seconds) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, OutputDirectoryPathKt.outputDirectoryPath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri video = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // the start of an MP4: its file type, and the movie header with the time scale (1/1000 s) and the duration
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 108);
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0x200).putInt(8 + 108).put("moov".getBytes());
        mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        // (Robolectric can't close a ParcelFileDescriptor on this JDK: the stream closes the file)
        try (FileOutputStream out = new FileOutputStream(resolver.openFileDescriptor(video, "rw").getFileDescriptor())) {
            out.write(mp4.array());
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(video, values, null, null);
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
