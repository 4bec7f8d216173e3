package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for a phone's media player in what Robolectric lacks, for every run (robolectric.properties): a phone plays
 * the clips it is given (the ring-back and ring tones), while Robolectric's player refuses any source that it was not
 * told about. Here any source plays as a short clip of one second, unless a test describes it otherwise.
 */
@Implements(MediaPlayer.class)
public class MediaClips extends ShadowMediaPlayer {
    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) addMediaInfo(dataSource, new MediaInfo(1000, 0));
        super.doSetDataSource(dataSource);
    }
}
