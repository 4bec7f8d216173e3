// Stand-in for org.webrtc.AudioSource of the app's WebRTC build (native media engine, not served): its handle.
package org.webrtc;

public class AudioSource {
    public final long nativeSource;

    public AudioSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }
}
