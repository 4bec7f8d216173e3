// Stand-in for org.webrtc.VideoTrack of the app's WebRTC build (native media engine, not served): a track the
// engine made (its handle), with the renderers its frames go to.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    final long nativeTrack;
    final List<VideoRenderer> renderers = new ArrayList<>();

    public VideoTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
