// Stand-in for org.webrtc.VideoCapturer of the app's WebRTC build (native media engine, not served): a frame source
// that a video source is made from.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, AndroidVideoTrackSourceObserver observer);
}
