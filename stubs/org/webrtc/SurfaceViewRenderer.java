// Stand-in for org.webrtc.SurfaceViewRenderer of the app's WebRTC build (a native media engine that no registry
// serves): the view a video stream is drawn in, with the app's own additions (frame listeners, frame checker,
// rotation and mirror state, the line-drawing touch helper). No GL runs on this host, so nothing is drawn; the
// renderer keeps the size of the last frame and tells its listeners of frames as they come: the frame checker of
// each frame, and of no frame for two seconds after it is reset; a frame listener gets the next frame as a bitmap
// of its size times the scale, or onCaptureTimeOut when none comes within two seconds.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.webrtc.ar.core.common.helpers.LineDrawingTouchHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.vecmath.Vector2f;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private static final long FRAME_WAIT_MS = 2000;

    /** The rotation of the remote side's camera, as the remote side last told it. */
    public static int remoteRotation;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LineDrawingTouchHelper lineDrawingTouchHelper = new LineDrawingTouchHelper(new AtomicBoolean(),
            new AtomicReferenceArray<Vector2f>(1024), new AtomicInteger(), new AtomicBoolean());
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType;
    private EglRenderer.FrameCheckerListener frameChecker;
    private EglRenderer.FrameRotationChangedListener rotationListener;
    private EglRenderer.FrameListener frameListener;
    private float frameListenerScale;
    private boolean frameListenerFlag;
    private final Runnable captureTimeOut = this::captureTimedOut;
    private final Runnable noFrameCheck = this::checkForFrame;
    private long lastFrameTime;
    private long checkStart;
    private int frameWidth;
    private int frameHeight;
    private String frameTag = "";
    private String targetId;
    private boolean screenShare;
    private boolean localRenderer;
    private boolean landscape;
    private boolean activityRotate;
    private boolean tablet;
    private boolean mirror;
    private boolean shouldNotRotate;
    private boolean useLocalRotationValue;
    private boolean enableHardwareScaler;
    private int rotationValueChanged;
    private int displayMode;
    private int lineColor;
    private float eglScale = 1;
    private float translateX;
    private float translateY;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setRemoteRotation(int rotation) {
        remoteRotation = rotation;
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        eglContext = sharedContext;
        rendererEvents = events;
    }

    public void release() {
        main.removeCallbacks(captureTimeOut);
        main.removeCallbacks(noFrameCheck);
        eglContext = null;
        frameListener = null;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        synchronized (this) {
            frameWidth = frame.width;
            frameHeight = frame.height;
            if (frame.streamId != null) {
                frameTag = frame.streamId;
            }
            lastFrameTime = System.currentTimeMillis();
        }
        VideoRenderer.renderFrameDone(frame);
        main.post(() -> {
            tellFrame();
            EglRenderer.FrameListener l = frameListener;
            if (l != null) {
                frameListener = null;
                main.removeCallbacks(captureTimeOut);
                int w = Math.max(1, Math.round(frameWidth * frameListenerScale));
                int h = Math.max(1, Math.round(frameHeight * frameListenerScale));
                l.onFrame(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), frameListenerFlag);
            }
        });
    }

    /** Asks for the next frame as a bitmap, scaled. */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale, boolean flag) {
        frameListener = listener;
        frameListenerScale = scale;
        frameListenerFlag = flag;
        main.removeCallbacks(captureTimeOut);
        main.postDelayed(captureTimeOut, FRAME_WAIT_MS);
    }

    /** Tells the frame checker again of the last frame, or that there is none. */
    public void notifyFrameEvent() {
        main.post(this::tellFrame);
    }

    public void setNoFrameListener(EglRenderer.FrameCheckerListener listener) {
        frameChecker = listener;
    }

    public void resetFrameChecker() {
        checkStart = System.currentTimeMillis();
        main.removeCallbacks(noFrameCheck);
        main.postDelayed(noFrameCheck, FRAME_WAIT_MS);
    }

    public void removeFrameChecker() {
        main.removeCallbacks(noFrameCheck);
    }

    /** A new stream is about to be bound: the last one's frame no longer counts. */
    public synchronized void prepareBeforeBindNewStream() {
        frameWidth = 0;
        frameHeight = 0;
        lastFrameTime = 0;
    }

    public synchronized EglRenderer.SizeVideoDisplay getVideoSizeDisplay() {
        if (frameWidth == 0 || frameHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        return new EglRenderer.SizeVideoDisplay(frameWidth, frameHeight, getWidth(), getHeight());
    }

    public void setFrameRotationChangedListener(EglRenderer.FrameRotationChangedListener listener) {
        rotationListener = listener;
    }

    public int getRotationValueChanged() {
        return rotationValueChanged;
    }

    public void setRotationValueChanged(int value) {
        rotationValueChanged = value;
    }

    public void setUseLocalRotationValue(boolean value) {
        useLocalRotationValue = value;
    }

    public void setActivityRotate(boolean rotated) {
        activityRotate = rotated;
    }

    public void setMirror(boolean mirror, boolean syncMirrorMessage) {
        this.mirror = mirror;
        if (rotationListener != null) {
            rotationListener.onRotationChanged(activityRotate, rotationValueChanged, mirror, translateX, translateY);
        }
    }

    public LineDrawingTouchHelper getmLineDrawingTouchHelper() {
        return lineDrawingTouchHelper;
    }

    public void setLineColor(int color) {
        lineColor = color;
        lineDrawingTouchHelper.setColor(color);
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public boolean isScreenShare() {
        return screenShare;
    }

    public void setScreenShare(boolean screenShare) {
        this.screenShare = screenShare;
    }

    public void setLocalRenderer(boolean localRenderer) {
        this.localRenderer = localRenderer;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void setTablet(boolean tablet) {
        this.tablet = tablet;
    }

    public void setShouldNotRotateThisRenderer(boolean value) {
        shouldNotRotate = value;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setEglScale(float scale) {
        eglScale = scale;
    }

    public void setTranslate(float x, float y) {
        translateX = x;
        translateY = y;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    private void tellFrame() {
        EglRenderer.FrameCheckerListener checker = frameChecker;
        if (checker == null) {
            return;
        }
        int width;
        int height;
        String tag;
        synchronized (this) {
            width = frameWidth;
            height = frameHeight;
            tag = frameTag;
        }
        if (width == 0) {
            checker.noFrame();
            return;
        }
        EglRenderer.SizeVideoDisplay shown = getVideoSizeDisplay();
        checker.onFrame(tag, shown == null ? 0 : shown.getmWidth(), activityRotate ? 90 : 0, width, height,
                rotationValueChanged, localRenderer ? 0 : remoteRotation, true);
    }

    private void checkForFrame() {
        EglRenderer.FrameCheckerListener checker = frameChecker;
        if (checker != null && lastFrameTime < checkStart) {
            checker.noFrame();
        }
    }

    private void captureTimedOut() {
        EglRenderer.FrameListener l = frameListener;
        if (l != null) {
            frameListener = null;
            l.onCaptureTimeOut();
        }
    }
}
