/*
 * Gives one client its own handle on the shared CameraProxy. It registers itself in initCamera or
 * the two-argument constructor, forwards camera controls to the proxy, and receives lifecycle
 * events through its CameraSessionListener. Frames arrive through mCallBack, which queues them
 * once a frame callback is set, and a FrameDispatcher thread drains the queue and runs that
 * callback, off the thread that delivered the frame. closeCamera or release unregisters the
 * session, may free the device and stops the dispatcher. Until initCamera runs, proxy is null and
 * methods without a null check throw.
 */
package com.selvovel.glass3.platform.proxy.camera;

import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvovel.glass3.core.camera.client.CameraException;
import com.selvovel.glass3.core.camera.client.IFrameCallback;
import com.selvovel.glass3.core.camera.client.IRenderFrameCallback;
import com.selvovel.glass3.core.camera.client.PictureCallback;
import com.selvovel.glass3.core.camera.client.RecordAudioListener;
import com.selvovel.glass3.core.camera.client.RecordStatusListener;
import com.selvovel.glass3.core.camera.client.ShutterCallback;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.RecordParameter;
import com.selvovel.glass3.library.camera.entity.Size;
import com.selvovel.glass3.platform.IGlass3Device;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class CameraSession {
    private CameraProxy proxy;
    protected CameraSessionListener mCameraSessionListener;
    /**
     * Holds at most ten frames; offer discards a new frame instead of blocking when the consumer
     * lags, so with ten frames waiting the eleventh is dropped.
     */
    private ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(10);
    protected IFrameCallback mFrameCallback;
    private FrameDispatcher dispatcher;
    /**
     * The proxy calls this with a private copy of each frame; frames are dropped rather than
     * queued until setFrameCallback has set mFrameCallback, so an idle session does not fill its
     * queue.
     */
    protected ICameraSession$IDataCallBack mCallBack = new ICameraSession$IDataCallBack() {
        public void onFrame(byte[] data) {
            if (mFrameCallback != null) {
                frameQueue.offer(data);
            }
        }
    };

    public CameraSession(@NonNull IGlass3Device glassDevice, @NonNull CameraSessionListener listener) {
        initCamera(glassDevice, listener);
    }

    /**
     * Leaves proxy null; initCamera must run before any method that uses it.
     */
    public CameraSession() {
    }

    public void addSurface(Surface surface, boolean isRecordable) {
        try {
            proxy.addSurface(surface, isRecordable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void adjustFps(int fps) {
        if (proxy == null || !proxy.isCameraConnected()) {
            return;
        }
        proxy.adjustFps(fps);
    }

    public void changeReesolution(int width, int height, int format) {
        try {
            proxy.changeResolution(width, height, format);
        } catch (CameraException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters before calling releaseIfUnused so that, for the last session, the proxy sees an
     * empty map and frees the device. The dispatcher is stopped by clearing running and
     * interrupting it, which wakes a thread blocked in take(); queued frames are then discarded.
     */
    public void closeCamera() {
        proxy.removeCameraSession(this);
        proxy.releaseIfUnused();
        if (dispatcher != null) {
            dispatcher.running = false;
            dispatcher.interrupt();
            dispatcher = null;
        }
        frameQueue.clear();
    }

    public CameraCapability getCameraCapability() throws CameraException {
        return proxy.getCameraCapability();
    }

    /**
     * Goes through the singleton rather than this session's proxy, so it works before initCamera;
     * it returns null when that instance has no opened camera.
     */
    public List<Size> getSupportedPreviewSizeList() {
        CameraProxy cameraProxy = CameraProxy.getInstance();
        return cameraProxy.getSupportedPreviewSizeList();
    }

    /**
     * The listener is stored before registration because opening may report an error or
     * onCameraOpened to it straight away.
     */
    public void initCamera(@NonNull IGlass3Device glassDevice, @NonNull CameraSessionListener listener) {
        this.mCameraSessionListener = listener;
        proxy = CameraProxy.getInstance();
        proxy.addCameraSession(this, glassDevice);
    }

    public boolean isCameraConnected() {
        return proxy.isCameraConnected();
    }

    public boolean isCameraOpened() {
        return proxy.isCameraOpened();
    }

    public boolean isEisRunning() {
        if (proxy != null) {
            return proxy.isEisRunning();
        }
        return false;
    }

    public boolean isRecording() {
        return proxy.isRecording();
    }

    public boolean isSupportEis() {
        if (proxy != null) {
            return proxy.isSupportEis();
        }
        return false;
    }

    public void openCamera(@NonNull IGlass3Device glassDevice, int width, int height, int format) {
        proxy.openCamera(this, glassDevice, width, height, format);
    }

    public void openCamera(@NonNull IGlass3Device glassDevice, int width, int height, int format, int displayDirectory) throws CameraException {
        proxy.openCamera(this, glassDevice, width, height, format, displayDirectory);
    }

    public void pauseRecording() {
        proxy.pauseRecording();
    }

    public void reStartRecording() {
        proxy.reStartRecording();
    }

    /**
     * A second call skips closeCamera because proxy is already null; after this, methods without a
     * null check throw until initCamera runs again.
     */
    public void release() {
        if (proxy != null) {
            closeCamera();
        }
        proxy = null;
    }

    public void removeSurface(Surface surface) {
        try {
            proxy.removeSurface(surface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAfMode(int mode) {
        if (proxy == null || !proxy.isCameraConnected()) {
            return;
        }
        proxy.setAfMode(mode);
    }

    /**
     * Requires only an opened camera, unlike the connected check used by setAfMode and
     * setManualAf.
     */
    public void setEc(int val) {
        if (proxy == null || !proxy.isCameraOpened()) {
            return;
        }
        proxy.setExposureCompensation(val);
    }

    public void setFov(int fov) {
        try {
            proxy.setFov(fov);
        } catch (CameraException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws before changing any state when disconnected. Otherwise it stores the callback, makes
     * sure a dispatcher is running, and asks the proxy to install its fan-out callback; a nonzero
     * result such as CAMERA_NOT_OPEND goes to onError.
     */
    public void setFrameCallback(IFrameCallback callBack) throws CameraException {
        if (!proxy.isCameraConnected()) {
            throw new CameraException(2);
        }
        this.mFrameCallback = callBack;
        // A new dispatcher thread is started only when no existing one is still running, so
        // repeated calls share a single thread draining frameQueue.
        if (dispatcher == null || !dispatcher.isAlive()) {
            dispatcher = new FrameDispatcher();
            dispatcher.running = true;
            dispatcher.start();
        }
        int ret = proxy.registerFrameCallback();
        if (ret != 0 && mCallBack != null) {
            mCameraSessionListener.onError(ret);
        }
    }

    @RequiresApi(api = 22)
    public void startRenderCameraStream(@NonNull View view, @Nullable IRenderFrameCallback frameCallback, int frameInterval) throws CameraException {
        proxy.startRenderCameraStream(view, frameCallback, frameInterval);
    }

    public void takePicture(ShutterCallback shutterCallback, PictureCallback rawPictureCallback, PictureCallback jpegPictureCallback) throws CameraException {
        proxy.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
    }

    public void setManualAf(int val) {
        if (proxy == null || !proxy.isCameraConnected()) {
            return;
        }
        proxy.setManualAf(val);
    }

    public void setRecordBitRate(int rate) {
        proxy.setRecordBitRate(rate);
    }

    public void setRecordSampleRate(int sampleRate) throws CameraException {
        proxy.setRecordSampleRate(sampleRate);
    }


    public void setRecordParameter(RecordParameter recordParameter) throws CameraException {
        proxy.setRecordParameter(recordParameter);
    }

    public void startCaf() {
        if (proxy == null) return;
        proxy.startCaf();
    }

    /**
     * Returns the proxy's result, such as START_RECODING_ERROR; a CameraException is printed and
     * START_RECODING_ERROR is returned.
     */
    public int startRecording() {
        try {
            return proxy.startRecording();
        } catch (CameraException e) {
            e.printStackTrace();
        }
        return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
    }

    /**
     * Returns 0 when there is no proxy, and START_RECODING_ERROR when the proxy throws.
     */
    public int startRecording(String name, RecordStatusListener recordStatusListener) {
        if (proxy != null) {
            try {
                return proxy.startRecording(name, recordStatusListener);
            } catch (CameraException e) {
                e.printStackTrace();
            }
            return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
        } else {
            return 0;
        }
    }

    public void startEis() {
        if (proxy == null || !proxy.isCameraConnected()) return;
        proxy.startEis();
    }

    /**
     * Returns what the proxy reports; a CameraException is printed and START_RECODING_ERROR is
     * returned.
     */
    public int startRecording(RecordStatusListener videoListener) {
        try {
            return proxy.startRecording(videoListener);
        } catch (CameraException e) {
            e.printStackTrace();
        }
        return CameraSessionListener.ErrorCode.START_RECODING_ERROR;

    }

    /**
     * Unlike the overloads above, CameraException propagates to the caller.
     */
    public int startRecording(RecordStatusListener videoListener, RecordAudioListener audioListener) throws CameraException {
        return proxy.startRecording(videoListener, audioListener);
    }

    public int startRecording(String name, RecordStatusListener videoListener, RecordAudioListener audioListener) throws CameraException {
        return proxy.startRecording(name, videoListener, audioListener);
    }

    public void stopEis() {
        if (proxy != null) {
            proxy.stopEis();
        }
    }

    /**
     * Also returns 0 when there is no proxy.
     */
    public int stopRecording() {
        if (proxy != null) {
            return proxy.stopRecording();
        }
        return 0;
    }

    public void stopRenderStream() {
        if (!isCameraConnected()) return;
        proxy.stopRenderStream();
    }

    public void takePicture(String path) throws CameraException {
        proxy.takePicture(path);
    }


    /**
     * Consumer thread for frameQueue; setFrameCallback starts a new one only when none is alive.
     */
    class FrameDispatcher extends Thread {
        private boolean running = true;

        public FrameDispatcher() {
        }

        @Override
        public void run() {
            // The loop ends when running is cleared or take() is interrupted, and closeCamera does
            // both.
            while (running) {
                try {
                    byte[] pic = frameQueue.take();
                    // Read once per frame, so a callback that is replaced or cleared is picked up
                    // on the next frame, and a null callback drops the frame.
                    IFrameCallback callback = mFrameCallback;
                    if (callback != null) {
                        callback.onFrameAvailable(pic);
                    }
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
    }

}
