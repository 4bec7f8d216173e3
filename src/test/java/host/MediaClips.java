package host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for a phone's media player in what Robolectric lacks, for every run (robolectric.properties): a phone plays
 * the clips it is given (the ring-back and ring tones, recorded videos), while Robolectric's player refuses any source
 * that it was not told about. Here a file that is an MP4 plays as long as its movie header says (as the host's media
 * store reads it), any other source as a short clip of one second, unless a test describes it otherwise.
 */
@Implements(MediaPlayer.class)
public class MediaClips extends ShadowMediaPlayer {
    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            long length = lengthMs(ReflectionHelpers.getField(dataSource, "dataSource"));
            addMediaInfo(dataSource, new MediaInfo(length > 0 ? (int) length : 1000, 0));
        }
        super.doSetDataSource(dataSource);
    }

    /** The length of the MP4 at this path or uri (file, content or resource), 0 for any other source. */
    private static long lengthMs(String source) {
        Uri uri = Uri.parse(source);
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(source)
                : RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return HostMediaStore.Provider.durationMs(ByteBuffer.wrap(in.readAllBytes()));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A phone's VideoView, which prepares its clip in a media player, tells the screen, with that player, and plays it
     * once started (Robolectric's only records the clip): its position, pause, seek and end are the player's.
     */
    @Implements(VideoView.class)
    public static class Video extends ShadowVideoView {
        @RealObject
        private VideoView view;
        private MediaPlayer player;
        private boolean prepared;

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            setVideoURI(Uri.parse(path));
        }

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            if (player != null) player.release();
            player = new MediaPlayer();
            prepared = false;
            try {
                player.setDataSource(view.getContext(), uri);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            player.setOnPreparedListener(ready -> {
                prepared = true;
                setDuration(ready.getDuration());
                if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(ready);
                // started before it was prepared: it plays now
                if (getCurrentVideoState() == START) ready.start();
            });
            player.setOnCompletionListener(done -> {
                if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(done);
            });
            player.prepareAsync();
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            if (prepared) player.start();
        }

        @Implementation
        @Override
        protected void pause() {
            super.pause();
            if (isPlaying()) player.pause();
        }

        @Implementation
        @Override
        protected void seekTo(int msec) {
            super.seekTo(msec);
            if (prepared) player.seekTo(msec);
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            super.stopPlayback();
            if (player != null) player.release();
            player = null;
            prepared = false;
        }

        @Implementation
        @Override
        protected boolean isPlaying() {
            return prepared && player.isPlaying();
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            return prepared ? player.getCurrentPosition() : 0;
        }
    }
}
