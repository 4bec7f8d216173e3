// Stand-in for org.webrtc.AudioTrack of the app's WebRTC build (native media engine, not served): its handle.
package org.webrtc;

public class AudioTrack {
    final long nativeTrack;

    public AudioTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }
}
