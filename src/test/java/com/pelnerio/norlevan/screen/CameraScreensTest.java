package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.screen.fragment.camerax.OutputDirectoryPathKt;
import com.pelnerio.norlevan.screen.fragment.camerax.VideoFragmentNew;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import permissions.PermissionUtils;
import replacement.appserver.AppServer;

/** The camera's other screens: recording on a remote command, the recorded videos, and the media player. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Job 42: a chat peer's start_recording opens the video camera set to record (no camera here, and no crash), and
     * the peer gets its answer; his stop_recording reaches the recording screen, which closes without a recording.
     */
    @Test
    public void remoteRecordingCommandsReachTheVideoCamera() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", ".ci/xmpp-server.sh").inheritIO().start().waitFor());
        // this machine trusts the chat server's certificate, as a device trusts its CAs
        System.setProperty("javax.net.ssl.trustStore", "/var/lib/facepro-xmpp/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        AppServer server = new AppServer(0);
        XMPPTCPConnection bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("sip")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword("01002", "sip-bob").build());
        try {
            // (dave: no other test's chat sign-in replaces his chat connection)
            Activity home = SignedIn.as(server, "dave", "dave-pass");
            SignedIn.waitFor(() -> IMService.getInstance().isLoggedIn());
            List<String> answers = new CopyOnWriteArrayList<>();
            bob.connect().login();
            bob.addAsyncStanzaListener(answer -> answers.add(((Message) answer).getBody()), MessageTypeFilter.NORMAL);
            bob.sendStanza(command("start_recording"));

            SignedIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            Intent camera = shadowOf(home).getNextStartedActivity();
            assertEquals(ScreenCameraMain.class.getName(), camera.getComponent().getClassName());
            assertEquals(R.id.videoFragment, camera.getIntExtra(ScreenCameraMain.EXTRA_START_DESTINATION, 0));
            assertTrue(camera.getBundleExtra(ScreenCameraMain.EXTRA_ARGS).getBoolean("auto_recording"));
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            ScreenCameraMain main = Robolectric.buildActivity(ScreenCameraMain.class, camera).setup().get();
            NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_camera);
            assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof VideoFragmentNew);
            SignedIn.waitFor(() -> !answers.isEmpty());
            JSONObject answer = new JSONObject(answers.get(0));
            assertEquals("start_recording", answer.getString("command"));
            assertEquals("0", answer.getString("code"));

            bob.sendStanza(command("stop_recording"));
            SignedIn.waitFor(main::isFinishing);
            assertTrue(main.isFinishing());
        } finally {
            bob.disconnect();
            SignedIn.signOut();
            SignedIn.clearSession();
            server.close();
        }
    }

    /** A chat command from bob to dave, as a recording controller sends it. */
    private static Message command(String name) throws Exception {
        Message message = new Message(JidCreate.from("01004@sip"), new JSONObject().put("command", name).toString());
        message.setType(Message.Type.normal);
        return message;
    }

    /** Job 43: More → Recorded videos lists the camera's videos with their durations; each one picked plays to its end. */
    @Test
    public void recordedVideosListWithTheirDurationsAndThePickedOnePlays() throws Exception {
        AppServer server = new AppServer(0);
        try {
            Activity home = SignedIn.as(server, "alice", "alice-pass");
            recorded("VID_site.mp4", 5);
            recorded("VID_pump.mp4", 62);
            for (String[] video : new String[][]{{"VID_site.mp4", "00:05"}, {"VID_pump.mp4", "01:02"}}) {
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
                    if (SignedIn.texts(row).contains(video[0])) row.performClick();
                }
                assertTrue(shown.toString(), shown.toString().contains("VID_site.mp4\n00:05\n|")
                        && shown.toString().contains("VID_pump.mp4\n01:02\n|"));
                picker.findViewById(R.id.btDone).performClick();
                shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

                Intent play = shadowOf(home).getNextStartedActivity();
                ScreenVideoPlayer player = Robolectric.buildActivity(ScreenVideoPlayer.class, play).setup().get();
                String path = shadowOf((VideoView) player.findViewById(R.id.player_video_view)).getVideoPath();
                assertTrue(path, path.endsWith("/" + video[0]) && new File(path).length() > 0);
                TextView length = player.findViewById(R.id.player_duration);
                SignedIn.waitFor(() -> length.length() > 0);
                assertEquals(video[1], length.getText().toString());
                // it plays: the time goes on with the clip, reaches its length at its end, and the player closes
                TextView time = player.findViewById(R.id.player_progress);
                SignedIn.waitFor(() -> time.getText().toString().equals("00:03"));
                assertEquals("00:03", time.getText().toString());
                ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
                assertEquals(video[1], time.getText().toString());
                assertTrue(player.isFinishing());
            }
        } finally {
            SignedIn.signOut();
            SignedIn.clearSession();
            server.close();
        }
    }

    /** Job 43: More → Recorded videos → Done with no video chosen is a cancelled pick: nothing starts. */
    @Test
    public void doneWithNoVideoChosenStartsNothing() throws Exception {
        AppServer server = new AppServer(0);
        try {
            Activity home = SignedIn.as(server, "alice", "alice-pass");
            home.findViewById(R.id.recorded_videos).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
            shadowOf(app).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
            ScreenFilePicker picker = Robolectric.buildActivity(ScreenFilePicker.class, pick.intent).setup().get();
            picker.findViewById(R.id.btDone).performClick();
            assertTrue(picker.isFinishing());
            shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            // the last screen started is still the picker
            assertEquals(ScreenFilePicker.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            SignedIn.signOut();
            SignedIn.clearSession();
            server.close();
        }
    }

    /** A video as the camera's recorder leaves it in MediaStore (VideoFragmentNew's values): pending while written. */
    public static Uri recorded(String name, int seconds) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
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
        return video;
    }

    /** Job 45: a playlist of a clip, a photo and a clip plays the clip to its end, shows the photo, plays the next clip and closes after it. */
    @Test
    public void playerPlaysTheClipThenShowsThePhotoThenPlaysTheNextClipAndClosesAfterTheLast() throws Exception {
        File photo = new File(app.getFilesDir(), "site.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // two of the camera's videos, by their paths
        String first = ImAttachmentHelper.getPathFromUri(recorded("VID_arrival.mp4", 2));
        String video = ImAttachmentHelper.getPathFromUri(recorded("VID_repair.mp4", 3));
        Intent intent = new Intent(app, ScreenVideoPlayer.class).putStringArrayListExtra("VP-playlist",
                new ArrayList<>(Arrays.asList(first, photo.getPath(), video)));
        ScreenVideoPlayer player = Robolectric.buildActivity(ScreenVideoPlayer.class, intent).setup().get();

        VideoView videoView = player.findViewById(R.id.player_video_view);
        assertEquals(first, shadowOf(videoView).getVideoPath());
        SignedIn.waitFor(() -> player.findViewById(R.id.player_photo_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_photo_view).getVisibility());
        assertEquals("site.png", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        player.findViewById(R.id.next_photo).performClick();

        assertEquals(View.GONE, player.findViewById(R.id.player_photo_view).getVisibility());
        assertEquals(video, shadowOf(videoView).getVideoPath());
        assertEquals("VID_repair.mp4", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        SignedIn.waitFor(player::isFinishing);
        assertTrue("the last item ends the player", player.isFinishing());
    }
}
