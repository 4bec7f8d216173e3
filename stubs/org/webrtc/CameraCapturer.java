// Stand-in for org.webrtc.CameraCapturer of the app's WebRTC build (a native media engine that no registry serves):
// a capturer made by an enumerator for a camera, or, from Camera2ndEnumerator, for frames the app puts in. It keeps
// the capture state (sizes, frame rate, pause, zoom, exposure, flash, focus) in cameraBundle and tells its
// listeners when the camera opens and closes. No camera is driven on this host: a capturer opens at the size it is
// asked for and hands over no frames of its own, and the features a camera reports (zoom, exposure, flash, focus)
// are all unsupported. Frames the app puts in would go to the engine's native video source, which does not run
// here, so they are dropped. The listeners are the app's PeerConnectionFactory.OnCameraEventListener, kept as
// Objects and called by method name, so that this file compiles without that class.
package org.webrtc;

import android.content.Context;
import android.graphics.PointF;
import android.view.TextureView;

import org.norlevan.ngn.model.CameraBundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final String deviceName;
    public final CameraBundle cameraBundle = new CameraBundle();
    private final List<Object> listeners = new ArrayList<>();
    private SurfaceTextureHelper surfaceHelper;
    private AndroidVideoTrackSourceObserver observer;
    private AndroidVideoTrackSourceObserver extraObserver;
    private TextureView textureView;
    // Columns of getFullCameraAndFrameSizes: capture, peer, output, target, extra output, first opened.
    private final int[][] sizes = new int[2][6];
    private boolean running;
    private boolean paused;
    private boolean previewStopped;
    private boolean usingExternalCamera;
    private boolean arCoreSession;
    private float translateX;
    private float translateY;

    CameraCapturer(CameraEnumerator enumerator, String deviceName, int cameraIndex) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        cameraBundle.id = cameraIndex;
        cameraBundle.facingFront = cameraIndex >= 0 && enumerator.isFrontFacing(deviceName);
        cameraBundle.nonZoomValue = 100;
        cameraBundle.zoomMin = 100;
        cameraBundle.zoomMax = 100;
        cameraBundle.zoomCurrent = 100;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, AndroidVideoTrackSourceObserver observer) {
        this.surfaceHelper = surfaceTextureHelper;
        this.observer = observer;
    }

    public SurfaceTextureHelper getSurfaceHelper() {
        return surfaceHelper;
    }

    public AndroidVideoTrackSourceObserver getCapturerObserver() {
        return observer;
    }

    public void addOnCameraEventListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void openCameraAndStartCapture(int captureWidth, int captureHeight, int peerWidth, int peerHeight,
                                          int outputWidth, int outputHeight, int fps) {
        setSize(0, captureWidth, captureHeight);
        setSize(1, peerWidth, peerHeight);
        setSize(2, outputWidth, outputHeight);
        if (sizes[0][5] == 0) {
            setSize(5, captureWidth, captureHeight);
        }
        cameraBundle.framerate = fps;
        open();
    }

    public void changeCaptureFormat(int width, int height, int cameraId) {
        setSize(0, width, height);
        setSize(2, width, height);
        if (running) {
            open();
        }
    }

    public void adjustCameraPreviewSize(int width, int height, int cameraId, boolean defaultAttributes) {
        setSize(2, width, height);
    }

    public void setTargetSize(int width, int height) {
        setSize(3, width, height);
    }

    public void setExtraCapturerSizes(int captureWidth, int captureHeight, int adaptWidth, int adaptHeight) {
        setSize(4, adaptWidth, adaptHeight);
    }

    public void addExtraCapturerObserver(AndroidVideoTrackSourceObserver observer, int width, int height,
                                         int outputWidth, int outputHeight) {
        extraObserver = observer;
        setSize(4, outputWidth, outputHeight);
    }

    public void restartCamera() {
        if (running) {
            close(0);
            open();
        }
    }

    public void stopCapture(int reason) {
        if (running) {
            close(0);
        }
    }

    public void closeCamera(int cameraId) {
        stopCapture(0);
    }

    public void stopCameraPreview(boolean stopped) {
        previewStopped = stopped;
    }

    public void dispose() {
        stopCapture(0);
        listeners.clear();
    }

    public void pauseSendingVideo(boolean pause) {
        paused = pause;
    }

    public void switchCamera(CameraSwitchHandler handler, boolean frontFacing) {
        String[] names = enumerator.getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (enumerator.isFrontFacing(names[i]) == frontFacing) {
                cameraBundle.id = i;
                cameraBundle.facingFront = frontFacing;
                if (running) {
                    close(0);
                    open();
                }
                handler.onCameraSwitchDone(frontFacing, i);
                return;
            }
        }
        handler.onCameraSwitchError(1, "No " + (frontFacing ? "front" : "back") + " camera");
    }

    /** AR capture runs on ARCore's camera session, which needs a camera this host does not have. */
    public void switchARMode(CameraSwitchHandler handler) {
        handler.onCameraSwitchError(2, "No camera for an ARCore session");
    }

    public boolean isArCoreSession() {
        return arCoreSession;
    }

    public int zoom(int value) {
        if (!cameraBundle.supportZoom) {
            return -1;
        }
        cameraBundle.zoomCurrent = Math.max(cameraBundle.zoomMin, Math.min(cameraBundle.zoomMax, value));
        return 0;
    }

    public int getCurrentZoomValue() {
        return cameraBundle.zoomCurrent;
    }

    public int adjustExposure(int value, int toUse) {
        if (!cameraBundle.supportExposure) {
            return -1;
        }
        cameraBundle.exposureCurrent = Math.max(cameraBundle.exposureMin, Math.min(cameraBundle.exposureMax, value));
        return 0;
    }

    public int getCurrentExposureValue() {
        return cameraBundle.exposureCurrent;
    }

    public int flash(boolean enabled) {
        return cameraBundle.supportFlash ? 0 : -1;
    }

    public int focus(PointF point, int width, int height, CameraSession.CameraCallback callback, boolean autoUnlock) {
        if (!cameraBundle.supportFocus) {
            return -1;
        }
        callback.dispatchOnFocusStart(point, false);
        callback.dispatchOnFocusEnd(true, point);
        return 0;
    }

    public boolean enableManualFocus(boolean enabled) {
        return cameraBundle.supportFocus;
    }

    /** Focus is never locked: the camera has none. */
    public void unLockFocus() {
    }

    /** Zoom back to none; the other features are not supported. */
    public void closeCameraFeatures() {
        cameraBundle.zoomCurrent = cameraBundle.nonZoomValue;
    }

    public boolean isCameraRunning() {
        return running;
    }

    /** A camera of this host never closes on an error. */
    public boolean isCameraClosedByError() {
        return false;
    }

    public boolean isCameraLocalShowAsMirror() {
        return cameraBundle.facingFront;
    }

    public boolean isSmallerThanCurrent(int width, int height) {
        return width * height < sizes[0][0] * sizes[1][0];
    }

    public int getCameraOutputWidth() {
        return sizes[0][0];
    }

    public int getCameraOutputHeight() {
        return sizes[1][0];
    }

    public int getOutputFrameWidth() {
        return sizes[0][2];
    }

    public int getOutputFrameHeight() {
        return sizes[1][2];
    }

    public int getCapturerFrameRate() {
        return cameraBundle.framerate;
    }

    public int[][] getFullCameraAndFrameSizes() {
        return new int[][]{sizes[0].clone(), sizes[1].clone()};
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void setTranslate(float x, float y) {
        translateX = x;
        translateY = y;
    }

    public void setUsingExternalCamera(boolean using) {
        usingExternalCamera = using;
    }

    public void putExternalCameraFrame(byte[] data, int width, int height, int strides, int rotation) {
    }

    public void putExternalTextureFrame(int textureId, int width, int height, float[] transformMatrix, int rotation,
                                        long timestampNs, int textureType, SurfaceTextureHelper helper) {
    }

    public void putExternalTextureFrame(int textureId, int width, int height, int fboId, int rotation,
                                        float[] transformMatrix, int captureType, long timestampNs, int format) {
    }

    public void putTextureFrame(int textureId, int width, int height, float[] transformMatrix, int rotation,
                                long timestampNs, int textureType) {
    }

    private void setSize(int column, int width, int height) {
        sizes[0][column] = width;
        sizes[1][column] = height;
    }

    private void open() {
        running = true;
        cameraBundle.width = sizes[0][0];
        cameraBundle.height = sizes[1][0];
        tell("onOpening", 0, sizes[0][0]);
        tell("onOpened", cameraBundle.id, cameraBundle.framerate);
    }

    private void close(int errorCode) {
        running = false;
        tell("onClosed", errorCode);
    }

    private void tell(String event, Object... args) {
        for (Object listener : new ArrayList<>(listeners)) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.getName().equals(event) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(listener, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
