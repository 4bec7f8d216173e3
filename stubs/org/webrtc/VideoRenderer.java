// Stand-in for org.webrtc.VideoRenderer of the app's WebRTC build (a native media engine that no registry serves):
// a sink for a video track's frames that hands each frame to its callbacks. nativeVideoRenderer is the handle the
// engine knows it by.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** A decoded frame; the stream id names the stream it came from. */
    public static class I420Frame {
        public int width;
        public int height;
        String streamId;

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }
    }

    /** Hands a frame back to the engine once drawn; the frames here hold no native buffers to free. */
    public static void renderFrameDone(I420Frame frame) {
    }

    public final long nativeVideoRenderer = System.identityHashCode(this);
    private Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }

    public void dispose() {
        callbacks = null;
    }
}
