// Stand-in for org.webrtc.VideoSource of the app's WebRTC build (native media engine, not served): a video source
// the engine made (its handle), and the output format it is asked to adapt captured frames to.
package org.webrtc;

public class VideoSource {
    public final long nativeSource;
    int outputWidth;
    int outputHeight;
    int outputFps;

    public VideoSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
        outputFps = fps;
    }
}
