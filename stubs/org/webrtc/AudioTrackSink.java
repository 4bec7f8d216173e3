// Stand-in for org.webrtc.AudioTrackSink of the app's WebRTC build (native media engine, not served): the app
// subclasses it per audio stream to hear its volume (OnAudioRealTimeVolume) from the engine, which knows the sink
// by nativeAudioSinker_.
package org.webrtc;

public abstract class AudioTrackSink {
    protected final String streamId;
    protected int volume;
    public final long nativeAudioSinker_ = System.identityHashCode(this);
    private boolean disposed;

    public AudioTrackSink(String streamId) {
        this.streamId = streamId;
    }

    public abstract void OnAudioRealTimeVolume(int volume);

    public void dispose() {
        disposed = true;
    }
}
