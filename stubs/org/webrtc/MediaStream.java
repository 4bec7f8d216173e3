// Stand-in for org.webrtc.MediaStream of the app's WebRTC build (native media engine, not served): its handle.
package org.webrtc;

public class MediaStream {
    final long nativeStream;

    public MediaStream(long nativeStream) {
        this.nativeStream = nativeStream;
    }
}
