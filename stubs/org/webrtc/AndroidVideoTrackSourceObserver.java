// Stand-in for org.webrtc.AndroidVideoTrackSourceObserver of the app's WebRTC build (native media engine, not
// served): what a capturer hands its frames to, for the native video source whose handle it holds.
package org.webrtc;

public class AndroidVideoTrackSourceObserver {
    final long nativeSource;

    public AndroidVideoTrackSourceObserver(long nativeSource) {
        this.nativeSource = nativeSource;
    }
}
