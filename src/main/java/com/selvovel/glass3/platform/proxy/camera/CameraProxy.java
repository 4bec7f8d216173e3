/*
 * Shares one camera device among any number of CameraSession objects. Sessions register through
 * addCameraSession, which opens the device through the SDK's camera client on first use, and are
 * stored in a map keyed by their hashCode. Device status events arrive on one CameraStatusListener
 * and, like frames and resolution changes, go out to every registered session, with each session
 * getting its own copy of a frame. Control calls are forwarded to the device and mostly do nothing
 * when it is not open or connected. Once the last session is gone, releaseIfUnused frees the
 * device and drops the singleton, so the next getInstance starts from fresh state.
 */
package com.selvovel.glass3.platform.proxy.camera;

import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.selvovel.glass3.core.camera.client.CameraException;
import com.selvovel.glass3.core.camera.client.CameraStatusListener;
import com.selvovel.glass3.core.camera.client.ICameraClient;
import com.selvovel.glass3.core.camera.client.ICameraDevice;
import com.selvovel.glass3.core.camera.client.IFrameCallback;
import com.selvovel.glass3.core.camera.client.IRenderFrameCallback;
import com.selvovel.glass3.core.camera.client.PictureCallback;
import com.selvovel.glass3.core.camera.client.RecordAudioListener;
import com.selvovel.glass3.core.camera.client.RecordStatusListener;
import com.selvovel.glass3.core.camera.client.ShutterCallback;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.RecordParameter;
import com.selvovel.glass3.platform.IGlass3Device;
import com.selvovel.glass3.platform.SelvoVelGlass3SDK;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Package-private, so code outside this package reaches the camera only through CameraSession.
 */
class CameraProxy {

    private static final String TAG = "com.selvovel.glass3.platform.proxy.camera.a";
    /**
     * Guards only singleton creation in getInstance; the synchronized instance methods lock on the
     * proxy object itself.
     */
    private static Object LOCK = new Object();
    /**
     * Volatile so the unlocked first read in getInstance sees a fully built proxy; releaseIfUnused
     * sets it back to null.
     */
    private static volatile CameraProxy instance;
    /**
     * Fetched lazily from the SDK in openInternal and then kept for the life of this proxy.
     */
    private ICameraClient client;
    /**
     * Only the first non-null device passed to openInternal is kept; later arguments are ignored.
     */
    private IGlass3Device glassDevice;
    /**
     * Null until openInternal asks the client to open the camera; most methods treat null as not
     * open.
     */
    private ICameraDevice cameraDevice;
    /**
     * Keys are the sessions' hashCode values (boxed ints) and values are the sessions, so two
     * sessions with equal hashCode would share one slot. The concurrent map lets the notify loops
     * iterate while sessions are added or removed, without ConcurrentModificationException.
     */
    private ConcurrentHashMap sessions = new ConcurrentHashMap();
    private CameraStatusListener statusListener;
    /**
     * Created in openInternal before statusListener is handed to the device, so the listener never
     * finds it null. width, channel (the preview height), format and height (the display direction
     * in the six-argument openCamera) hold the last requested preview, and enabled marks a connect
     * that has been requested but not yet confirmed or failed.
     */
    private CameraParams previewState;
    /**
     * Tracked locally rather than read from the device: set only after startEis succeeds, and
     * cleared by stopEis or by a failed start.
     */
    boolean eisEnabled = false;

    private CameraProxy() {
        // Each close, connect or disconnect event clears previewState.enabled, which ends any
        // pending connect so a later openCamera checks isConnected again; the event is then
        // forwarded to all sessions.
        statusListener = new CameraStatusListener() {
            @Override
            public void onCameraClosed() {
                previewState.enabled = false;
                notifySessionsClosed();
            }

            @Override
            public void onCameraConnected() {
                previewState.enabled = false;
                notifySessionsConnected();
            }

            @Override
            public void onCameraDisconnected() {
                previewState.enabled = false;
                notifySessionsClosed();
            }

            @Override
            public void onCameraOpened() {
                notifySessionsOpened();
            }

            @Override
            public void onError(int errorCode) {
                notifyError(errorCode);
            }
        };

    }

    /**
     * Double-checked locking on LOCK: the unlocked first check keeps the common path free of
     * locking, and the second check stops two threads that both saw null from building two
     * proxies.
     */
    public static CameraProxy getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CameraProxy();
                }
            }
        }
        return instance;
    }

    /**
     * Null-safe connectivity test used by most controls; being opened is tested separately by
     * isCameraOpened, and openCamera calls connect() only after openInternal has opened the
     * device.
     */
    private boolean isConnected() {
        return (cameraDevice != null && cameraDevice.isCameraConnected());
    }

    /**
     * Only values are read, never keys, and each listener runs on the thread that delivered the
     * status event.
     */
    private void notifySessionsClosed() {
        Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CameraSession> entry = iterator.next();
            if (entry.getValue().mCameraSessionListener != null) {
                entry.getValue().mCameraSessionListener.onCameraClosed();
            }
        }
    }

    private void notifySessionsConnected() {
        Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CameraSession> entry = iterator.next();
            if (entry.getValue().mCameraSessionListener != null) {
                entry.getValue().mCameraSessionListener.onCameraConnected();
            }
        }
    }

    private void notifySessionsOpened() {
        Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CameraSession> entry = iterator.next();
            if (entry.getValue().mCameraSessionListener != null) {
                entry.getValue().mCameraSessionListener.onCameraOpened();
            }
        }
    }

    /**
     * Makes sure a device is opened and reports results only to the given session, which may not
     * be in the map yet. If the client or device is missing it reports CAMERA_INIT_ERROR (-2) and
     * returns. If the device is already opened the session gets onCameraOpened at once. Otherwise
     * the preview state is reset to zeros and the client opens the camera, with later status
     * events arriving through statusListener.
     */
    private synchronized void openInternal(IGlass3Device glassDevice, CameraSession session) throws BaseException {

        if (this.glassDevice == null) {
            this.glassDevice = glassDevice;
        }

        if (this.client == null) {
            this.client = (ICameraClient) SelvoVelGlass3SDK.getInstance().getGlass3Client(IGlass3Device.Glass3DeviceClient.CAMERA);
        }

        // The session's listener must already be set, as initCamera does before registering.
        if (client == null || this.glassDevice == null) {
            session.mCameraSessionListener.onError(CameraSessionListener.ErrorCode.CAMERA_INIT_ERROR);
            return;
        }

        if (this.cameraDevice != null && this.cameraDevice.isCameraOpened()) {
            session.mCameraSessionListener.onCameraOpened();
            return;
        }

        // Replaced before the open call so that status callbacks triggered by the open find a
        // fresh, non-null state.
        previewState = new CameraParams(0, 0, 0);

        cameraDevice = client.openCamera(this.glassDevice, statusListener);
    }


    /**
     * Each session gets its own clone of the buffer, so one session's consumer cannot change the
     * bytes another sees; with three sessions, one frame costs three copies.
     */
    private void dispatchFrame(byte[] data) {
        Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CameraSession> entry = iterator.next();
            if (entry.getValue().mCallBack != null) {
                entry.getValue().mCallBack.onFrame(data.clone());
            }
        }
    }

    /**
     * Sends the same code to every registered session; a session still inside addCameraSession is
     * not registered yet and is not reached.
     */
    private void notifyError(int err) {
        Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CameraSession> entry = iterator.next();
            if (entry.getValue().mCameraSessionListener != null) {
                entry.getValue().mCameraSessionListener.onError(err);
            }
        }
    }

    private void notifyResolutionChanged(int wid, int high, int format) {
        Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CameraSession> entry = iterator.next();
            if (entry.getValue().mCameraSessionListener != null) {
                entry.getValue().mCameraSessionListener.onResolutionChanged(wid, high, format);
            }
        }
    }

    /**
     * No null check: a device must have been obtained first, otherwise this throws
     * NullPointerException.
     */
    public CameraCapability getCameraCapability() throws CameraException {
        return cameraDevice.getCameraCapability();
    }

    /**
     * Ignored unless the device is opened; any exception is logged, not thrown.
     */
    public void setAfMode(int mode) {
        try {
            if (cameraDevice == null || !cameraDevice.isCameraOpened()) {
                return;
            }
            cameraDevice.setAfMode(mode);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    public void setExposureCompensation(int val) {
        try {
            if (cameraDevice == null || !cameraDevice.isCameraOpened()) {
                return;
            }
            cameraDevice.setEc(val);
        } catch (CameraException e) {
            LogUtil.e(TAG, e);
        }

    }

    /**
     * Returns null, not an empty list, when the camera is not opened or the query fails.
     */
    public List getSupportedPreviewSizeList() {
        List list = null;
        if (isCameraOpened()) {
            try {
                list = cameraDevice.getSupportedPreviewSizeList();
            } catch (CameraException e) {
                e.printStackTrace();
                LogUtil.e(TAG, e.toString());
            }
        }
        return list;
    }

    /**
     * Does nothing when disconnected; device errors propagate to the caller.
     */
    public synchronized void setFov(int fov) throws CameraException {
        if (isConnected()) {
            cameraDevice.setFov(fov);
        }
    }

    public void setManualAf(int val) {
        try {
            if (cameraDevice == null || !cameraDevice.isCameraOpened()) {
                return;
            }
            cameraDevice.setManualAfValue(val);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    public boolean isCameraConnected() {
        if (isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the device's RecordParameter, changes only the video bit rate and writes it back;
     * failures are printed and swallowed.
     */
    public void setRecordBitRate(int bitRate) {
        if (isConnected()) {
            try {
                RecordParameter recordParameter = cameraDevice.getRecordParameter();
                recordParameter.setVideoBitRate(bitRate);
                cameraDevice.setRecordParameter(recordParameter);
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike setRecordBitRate, skips a null parameter object and lets CameraException propagate.
     */
    public void setRecordSampleRate(int rate) throws CameraException {
        if (isConnected()) {
            RecordParameter recordParameter = cameraDevice.getRecordParameter();
            if (recordParameter != null) {
                recordParameter.setAudioSampleRate(rate);
                cameraDevice.setRecordParameter(recordParameter);
            }
        }
    }

    public boolean isCameraOpened() {
        return (this.cameraDevice != null && this.cameraDevice.isCameraOpened());
    }

    /**
     * Reports the local eisEnabled flag; the device is not queried.
     */
    public boolean isEisRunning() {
        return eisEnabled;
    }

    /**
     * Returns false both when disconnected and when the device query throws.
     */
    public boolean isRecording() {
        if (isConnected()) {
            try {
                return cameraDevice.isRecording();
            } catch (CameraException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Needs only a device object, not an opened or connected one; returns false on any exception
     * or when no device exists.
     */
    public boolean isSupportEis() {
        try {
            if (cameraDevice != null) {
                return cameraDevice.isSupportEis();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            return false;
        }
        return false;
    }

    /**
     * No-op when disconnected; device errors are printed, not thrown.
     */
    public void pauseRecording() {
        if (isConnected()) {
            try {
                cameraDevice.pauseRecording();
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }

    }

    public void reStartRecording() {
        if (isConnected()) {
            try {
                cameraDevice.reStartRecording();
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Device errors are swallowed without any logging.
     */
    public void startCaf() {
        if (isCameraConnected()) {
            try {
                cameraDevice.startCaf();
            } catch (CameraException e) {
            }
        }
    }

    /**
     * Returns early while the flag is set, so repeated calls reach the device once.
     */
    public void startEis() {
        try {
            if (eisEnabled) return;

            if (cameraDevice != null && cameraDevice.isCameraConnected()) {
                cameraDevice.startEis();
                // Set only after the device call returns, so a throw leaves the flag false.
                eisEnabled = true;
            }
        } catch (CameraException e) {
            eisEnabled = false;
            LogUtil.e(TAG, e);
        }

    }

    /**
     * Returns START_RECODING_ERROR (-1) if already recording. Otherwise it returns 0, including
     * when disconnected and nothing was started. Device failures propagate as CameraException.
     */
    public synchronized int startRecording() throws CameraException {

        if (isConnected()) {
            if (cameraDevice.isRecording()) {
                return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
            }
            cameraDevice.startRecording();
        }
        return 0;


    }

    /**
     * Clears the flag before calling the device, so it ends up false even if stopEis throws; the
     * device is called whether or not EIS was recorded as running.
     */
    public void stopEis() {

        try {
            eisEnabled = false;
            if (cameraDevice != null) {
                cameraDevice.stopEis();
            }
        } catch (CameraException e) {
            LogUtil.e(TAG, e);
        }

    }

    /**
     * Installs a device frame callback that fans frames out through dispatchFrame. Returns
     * CAMERA_NOT_OPEND (-4) when disconnected and 0 otherwise, including when setFrameCallback
     * throws, which is only logged. Each call installs a new callback object.
     */
    protected int registerFrameCallback() {
        try {
            if (!isCameraConnected()) {
                return CameraSessionListener.ErrorCode.CAMERA_NOT_OPEND;
            }
            cameraDevice.setFrameCallback(new IFrameCallback() {
                public void onFrameAvailable(byte[] data) {
                    dispatchFrame(data);
                }
            }, 5);
        } catch (CameraException ex) {
            LogUtil.e(TAG, "on setFrameCallback:" + ex.toString());
        }

        return 0;
    }

    /**
     * Returns -1 when connected but not recording. It returns 0 when the stop is issued, when the
     * stop throws, and when disconnected.
     */
    public int stopRecording() {
        if (isConnected()) {
            try {
                if (!cameraDevice.isRecording()) {
                    return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
                }
                cameraDevice.stopRecording();
            } catch (CameraException e) {
                e.printStackTrace();
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Same contract as the no-argument startRecording, with the listener passed to the device.
     */
    public synchronized int startRecording(RecordStatusListener videoListener) throws CameraException {
        if (isConnected()) {
            if (cameraDevice.isRecording()) {
                return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
            }
            cameraDevice.startRecording(videoListener);
        }
        return 0;

    }

    /**
     * No-op when disconnected; device errors are printed.
     */
    public void stopRenderStream() {
        if (isCameraConnected()) {
            try {
                cameraDevice.stopRenderCameraStream();
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same check-then-start contract as the other overloads, passing both listeners to the device.
     */
    public int startRecording(RecordStatusListener videoListener, RecordAudioListener audioListener) throws CameraException {
        if (isConnected()) {
            if (cameraDevice.isRecording()) {
                return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
            }
            cameraDevice.startRecording(videoListener, audioListener);
        }
        return 0;


    }

    public synchronized int startRecording(String name, RecordStatusListener videoListener) throws CameraException {
        if (isConnected()) {
            if (cameraDevice.isRecording()) {
                return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
            }
            cameraDevice.startRecording(name, videoListener);
        }
        return 0;

    }

    public int startRecording(String name, RecordStatusListener videoListener, RecordAudioListener audioListener) throws CameraException {
        if (isConnected()) {
            if (cameraDevice.isRecording()) {
                return CameraSessionListener.ErrorCode.START_RECODING_ERROR;
            }
            cameraDevice.startRecording(name, videoListener, audioListener);
        }
        return 0;

    }

    /**
     * Forwarded whenever a device object exists, without the opened or connected check; failures
     * are logged.
     */
    public void adjustFps(int targetFps) {
        try {
            if (cameraDevice != null) {
                cameraDevice.adjustFps(targetFps);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }

    }

    /**
     * Resizes, tells every session the new size, then reinstalls the fan-out frame callback only
     * if at least one session has a frame callback set. For example, with two sessions of which
     * one called setFrameCallback, there is one resize, two onResolutionChanged calls and one
     * setFrameCallback on the device. Resize errors propagate; a failed reinstall is only logged.
     */
    public synchronized void changeResolution(int wid, int high, int format) throws CameraException {
        if (isConnected()) {
            cameraDevice.resize(wid, high, format);
            notifyResolutionChanged(wid, high, format);
            Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();

            // The loop does not stop at the first match; it only needs to know whether any session
            // has a frame callback.
            boolean frameCallbackExist = false;
            while (iterator.hasNext()) {
                Map.Entry<String, CameraSession> entry = iterator.next();
                if (entry.getValue().mFrameCallback != null) {
                    frameCallbackExist = true;
                }
            }
            if (!frameCallbackExist) {
                return;
            }
            try {
                cameraDevice.setFrameCallback(new IFrameCallback() {
                    public void onFrameAvailable(byte[] data) {
                        dispatchFrame(data);
                    }
                }, 5);

            } catch (CameraException ex) {
                LogUtil.e(TAG, "on setFrameCallback:" + ex.toString());
            }
        }
    }

    /**
     * The null check runs before the connection check, so a null surface throws even when
     * disconnected, while a valid surface is ignored when disconnected.
     */
    public synchronized void removeSurface(Surface surface) throws Exception {
        if (surface == null) throw new Exception("surface is null");
        if (isConnected()) {
            cameraDevice.removeSurface(surface);
        }
    }

    public synchronized void addSurface(Surface surface, boolean isRecordable) throws Exception {
        if (surface == null) throw new Exception("surface is null");
        if (isConnected()) {
            cameraDevice.addSurface(surface, isRecordable);
        }
    }

    /**
     * No-op when disconnected; device errors propagate.
     */
    public void startRenderCameraStream(View view, IRenderFrameCallback frameCallback, int frameInterval) throws CameraException {
        if (isCameraConnected()) {
            cameraDevice.startRenderCameraStream(view, frameCallback, frameInterval);
        }
    }

    /**
     * No null or state check, so a device must already exist.
     */
    public void takePicture(ShutterCallback shutterCallback, PictureCallback rawPictureCallback, PictureCallback jpegPictureCallback) throws CameraException {
        cameraDevice.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
    }


    /**
     * A null parameter object and a disconnected device are both ignored silently.
     */
    public void setRecordParameter(RecordParameter params) throws CameraException {
        if (isConnected() && params != null) {
            cameraDevice.setRecordParameter(params);
        }
    }

    /**
     * ConcurrentHashMap.contains tests values, so the lookup finds the session object itself,
     * while removal uses its hashCode as the key, matching how addCameraSession stored it.
     */
    public synchronized void removeCameraSession(CameraSession cameraSession) {
        if (cameraSession != null) {
            if (sessions.contains(cameraSession)) {
                Log.i(TAG, "removeCameraSession:" + cameraSession.hashCode());
                sessions.remove(cameraSession.hashCode());
            } else {
                Log.i(TAG, "removeCameraSession not have:" + cameraSession.hashCode());
            }

        }

    }

    /**
     * Opens first and registers afterwards, so openInternal's direct results (init error, already
     * opened) reach this session alone. A BaseException is broadcast as CAMERA_IS_OPENED only to
     * sessions already registered. A session already present as a value is not added twice.
     */
    protected synchronized void addCameraSession(CameraSession cameraSession, IGlass3Device glassDevice) {
        try {
            openInternal(glassDevice, cameraSession);
        } catch (BaseException e) {
            e.printStackTrace();
            notifyError(CameraSessionListener.ErrorCode.CAMERA_IS_OPENED);
            if (previewState != null) {
                previewState.enabled = false;
            }
        }
        if (!sessions.contains(cameraSession)) {
            Log.i(TAG, "addCameraProxy add CameraSession:" + cameraSession.hashCode());
            sessions.put(cameraSession.hashCode(), cameraSession);
        }
    }

    /**
     * Lets many sessions share one connect. If the device is connected or a connect is pending,
     * the caller gets onCameraAlreadyConnected with the stored size and no new connect starts. For
     * example, session A asks for 1280x720, enabled becomes true and connect() starts; session B
     * then asks for 640x480 before the connect event and is told 1280x720. Otherwise the requested
     * size is stored and set on the device, and connect() is called; a failure broadcasts
     * CAMERA_INIT_ERROR and clears enabled.
     */
    public synchronized void openCamera(CameraSession cameraSession, IGlass3Device glassDevice, int wid, int height, int fmt) {

        // Re-runs the open when no client or device exists yet, such as after an earlier open in
        // addCameraSession failed.
        if (client == null || cameraDevice == null) {
            try {
                openInternal(glassDevice, cameraSession);
            } catch (BaseException e) {
                e.printStackTrace();
                notifyError(CameraSessionListener.ErrorCode.CAMERA_INIT_ERROR);
                if (previewState != null) {
                    previewState.enabled = false;
                }
            }
        }
        if (isConnected()) {
            cameraSession.mCameraSessionListener.onCameraAlreadyConnected(previewState.width, previewState.channel, previewState.format);
            return;
        }
        if (previewState != null && previewState.enabled) {
            cameraSession.mCameraSessionListener.onCameraAlreadyConnected(previewState.width, previewState.channel, previewState.format);
            return;
        }
        // A null state means openInternal stopped before opening a device and the error has
        // already been reported, so this returns quietly.
        if (previewState == null) {
            return;
        }
        // Marked pending before connect(); statusListener clears it on connect, disconnect or
        // close, and the catch below clears it on failure.
        previewState.enabled = true;
        if (cameraDevice != null) {
            try {
                previewState.width = wid;
                // channel holds the height and is reported as the second argument of
                // onCameraAlreadyConnected.
                previewState.channel = height;
                previewState.format = fmt;
                cameraDevice.setPreviewSize(wid, height, fmt);
                cameraDevice.connect();
            } catch (CameraException e) {
                e.printStackTrace();
                notifyError(CameraSessionListener.ErrorCode.CAMERA_INIT_ERROR);
                previewState.enabled = false;
            }
        }

    }

    /**
     * Follows the five-argument openCamera, except that it logs a warning when already connected
     * and also stores displayDirectory in previewState.height and passes it to setPreviewSize.
     */
    public synchronized void openCamera(CameraSession cameraSession, IGlass3Device glassDevice, int wid, int height, int fmt, int displayDirectory) {

        if (client == null || cameraDevice == null) {
            try {
                openInternal(glassDevice, cameraSession);
            } catch (BaseException e) {
                e.printStackTrace();
                notifyError(CameraSessionListener.ErrorCode.CAMERA_INIT_ERROR);
                if (previewState != null) {
                    previewState.enabled = false;
                }
            }
        }
        if (isConnected()) {
            LogUtil.w(TAG, "Camera was already connected.");
            cameraSession.mCameraSessionListener.onCameraAlreadyConnected(previewState.width, previewState.channel, previewState.format);
            return;
        }
        if (previewState != null && previewState.enabled) {
            cameraSession.mCameraSessionListener.onCameraAlreadyConnected(previewState.width, previewState.channel, previewState.format);
            return;
        }
        if (previewState == null) {
            return;
        }
        previewState.enabled = true;
        if (cameraDevice != null) {
            try {
                previewState.width = wid;
                previewState.channel = height;
                previewState.format = fmt;
                previewState.height = displayDirectory;
                cameraDevice.setPreviewSize(wid, height, fmt, displayDirectory);
                cameraDevice.connect();
            } catch (CameraException e) {
                e.printStackTrace();
                notifyError(CameraSessionListener.ErrorCode.CAMERA_INIT_ERROR);
                previewState.enabled = false;
            }
        }

    }

    /**
     * No null or state check, so a device must already exist.
     */
    public void takePicture(final String fileName) throws CameraException {

        cameraDevice.takePicture(fileName);
    }

    /**
     * Only when no session remains does it release the device and drop the singleton, so the next
     * getInstance builds a new proxy with a fresh client, device and state. Otherwise the device
     * stays up and each remaining session that has a listener is logged.
     */
    public synchronized void releaseIfUnused() {

        if (sessions.isEmpty()) {
            if (cameraDevice != null) {
                cameraDevice.release();
                Log.i(TAG, "close Camera:");
            }
            instance = null;
        } else {

            Iterator<Map.Entry<String, CameraSession>> iterator = sessions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CameraSession> entry = iterator.next();
                if (entry.getValue().mCameraSessionListener != null) {
                    Log.i(TAG, "Camera not close:" + entry.getValue().hashCode());
                }

            }

        }

    }
}
