// Stand-in for org.webrtc.SurfaceTextureHelper of the app's WebRTC build (a native media engine that no registry
// serves): a SurfaceTexture that producers (a screen capture, a camera) draw into, and a listener that gets each
// frame, one at a time, until it returns it. It runs on its own handler thread, or on the handler it is given.
// No GL runs on this host, so the SurfaceTexture is detached and frames come with texture id 0.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    private final HandlerThread thread;
    private final Handler handler;
    private SurfaceTexture surfaceTexture;
    private volatile OnTextureFrameAvailableListener listener;
    private boolean frameWaiting;
    private boolean frameOut;
    private SurfaceTextureHelper subHelper;
    private SurfaceTextureHelper arHelper;

    private SurfaceTextureHelper(HandlerThread thread, Handler handler) {
        this.thread = thread;
        this.handler = handler;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread, new Handler(thread.getLooper()));
    }

    /** A helper on another helper's handler thread. */
    public static SurfaceTextureHelper create1(String name, EglBase.Context sharedContext, Handler handler) {
        return new SurfaceTextureHelper(null, handler);
    }

    public Handler getHandler() {
        return handler;
    }

    public void setSubSurfaceTextureHelper(SurfaceTextureHelper helper) {
        subHelper = helper;
    }

    public void setArSurfaceTextureHelper(SurfaceTextureHelper helper) {
        arHelper = helper;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(false);
            surfaceTexture.setOnFrameAvailableListener(texture -> {
                frameWaiting = true;
                deliver();
            }, handler);
        }
        return surfaceTexture;
    }

    public void startListening(OnTextureFrameAvailableListener listener) {
        this.listener = listener;
        handler.post(this::deliver);
    }

    public void stopListening() {
        listener = null;
    }

    /** The listener is done with its frame; the next one may come. */
    public void returnTextureFrame() {
        handler.post(() -> {
            frameOut = false;
            deliver();
        });
    }

    public void dispose() {
        stopListening();
        synchronized (this) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
        if (subHelper != null) {
            subHelper.dispose();
        }
        if (arHelper != null) {
            arHelper.dispose();
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    private synchronized void deliver() {
        OnTextureFrameAvailableListener l = listener;
        if (l == null || !frameWaiting || frameOut || surfaceTexture == null) {
            return;
        }
        frameWaiting = false;
        frameOut = true;
        float[] matrix = new float[16];
        surfaceTexture.getTransformMatrix(matrix);
        l.onTextureFrameAvailable(0, matrix, surfaceTexture.getTimestamp());
    }
}
