// Stand-in for org.webrtc.AudioRecorderSinker of the app's WebRTC build (native media engine, not served): takes a
// call's audio from the engine (which knows it by nativeAudioRecorderSinker_) for a recording file. The callback
// is the app's PeerConnectionFactory.OnAudioRecordCallback, kept as an Object so that this file compiles without
// that class; no audio engine runs here, so no buffer reaches it.
package org.webrtc;

public class AudioRecorderSinker {
    final String filePath;
    public final long nativeAudioRecorderSinker_ = System.identityHashCode(this);
    private Object callback;

    public AudioRecorderSinker(String filePath) {
        this.filePath = filePath;
    }

    public void setAudioBufferCallback(Object callback) {
        this.callback = callback;
    }

    public void dispose() {
        callback = null;
    }
}
