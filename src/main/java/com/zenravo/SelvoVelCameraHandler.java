/*
 * Connects a USB camera view to a smart-glasses camera SDK. It opens the camera through the
 * glasses device that ZenraVo provides, picks a preview size and frame rate, and attaches the
 * texture view's surface. NV21 frames then go to a preview listener, an optional raw-YUV recorder
 * and an fps label, which is updated through a Handler. The camera device and the previewing,
 * connected, disconnecting, preview size, frame rate and fov fields are shared by the public calls
 * and by the SDK, surface and glasses callbacks. The constructor posts initSdk to the UI thread,
 * open() connects, and close() stops the preview and then disconnects. release() must come last,
 * because it clears the activity that disconnect posts through.
 */
package com.zenravo;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.selvovel.glass3.core.camera.client.CameraException;
import com.selvovel.glass3.core.camera.client.CameraStatusListener;
import com.selvovel.glass3.core.camera.client.ICameraClient;
import com.selvovel.glass3.core.camera.client.ICameraDevice;
import com.selvovel.glass3.core.camera.client.IFrameCallback;
import com.selvovel.glass3.core.camera.client.IRenderFrameCallback;
import com.selvovel.glass3.library.camera.IUVCCameraService;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.Size;
import com.selvovel.glass3.platform.IGlass3Device;
import com.selvovel.glass3.platform.SelvoVelGlass3SDK;
import com.selvovel.glxss.common.ui.CameraTextureView;
import com.selvovel.glxss.common.ui.SurfaceCallback;
import com.selvovel.support.uvc.utils.FpsCounter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.common.MP4Recorder;

import app.logging.CameraLogger;
import common.Layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SelvoVelCameraHandler {
    private static final String TAG = "SelvoVelCameraHandler";
    private CameraTextureView textureView;
    private Activity activity;
    private View renderView;
    /**
     * Its M() and L() values seed the preview size and the view's aspect ratio, and disconnect
     * calls its h0() on the UI thread.
     */
    UVCCameraHelper cameraHelper;
    /**
     * Set true once connect has either found the camera already connected or issued connect();
     * disconnect clears it.
     */
    private boolean connected = false;
    /**
     * Set first thing in disconnect and cleared in connect, so onSurfaceDestroy skips
     * removeSurface while the device is being torn down.
     */
    private boolean disconnecting = false;

    // camera handler
    private ICameraClient cameraClient;
    private ICameraDevice cameraDevice;

    /**
     * The 1280x720 defaults are replaced in the constructor. connect falls back to 1280x720 when
     * the requested size has no listed frame rate.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private int frameRate = 30;
    private IFrameCallback frameCallback;
    /**
     * Guards startPreview and onCameraConnected against attaching the surface and frame callback
     * twice. stopPreview clears it.
     */
    private boolean previewing = false;
    /**
     * Chosen in initSdk. When true, setPreviewSize gets three arguments and setFov gets the raw
     * level; when false, both get the mode from mapFovToMode. Until initSdk runs, the default true
     * applies.
     */
    private boolean useOldGenerationGlass = true;

    /**
     * initSdk runs later on the UI thread, so the surface callback and glasses listener are not
     * registered when the constructor returns.
     */
    protected SelvoVelCameraHandler(Activity activity, CameraTextureView textureView, UVCCameraHelper cameraHelper) {
        this.activity = activity;
        this.textureView = textureView;
        this.cameraHelper = cameraHelper;
        previewWidth = cameraHelper.M();
        previewHeight = cameraHelper.L();
        frameRate = 30;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initSdk(SelvoVelCameraHandler.this.activity);
            }
        });
    }

    public static final SelvoVelCameraHandler newInstance(Activity activity, CameraTextureView textureView, UVCCameraHelper cameraHelper) {
        SelvoVelCameraHandler handler = new SelvoVelCameraHandler(activity, textureView, cameraHelper);
        return handler;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object. Messages
     * with what 2 carry the fps value that PreviewFrameCallback posts from the frame thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 2:{
                    try {
                        // The cast expects obtainMessage to have boxed a Float. Any other object
                        // type ends up in the catch, and the label is left unchanged.
                        float fps = (Float) msg.obj;
                        ZenraVo.getInstance().setFpsText("fps: " + fps);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    /**
     * When the glasses report a disconnect, the camera device is released and the close callbacks
     * are posted. onReady does nothing.
     */
    ZenraVo.GlassesListener glassStatusListener = new ZenraVo.GlassesListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onDisconnected() {
            disconnect();
        }
    };

    /**
     * ctrlBlock is not used; the camera is reached only through the glasses device inside connect.
     */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        CameraLogger.logSelvovel(TAG + " isRenderRecord:" + previewing + ", mICameraDevice?" + (cameraDevice != null));
        connect();
        CameraLogger.logSelvovel(TAG + " isRenderRecord:" + previewing + ", mICameraDevice?" + (cameraDevice != null));
    }

    /**
     * The render stream is stopped only while previewing. The surface is detached whenever a
     * device exists, and previewing is cleared even if either call threw, so a later startPreview
     * can attach again.
     */
    public void stopPreview() {
        CameraLogger.logSelvovel(TAG + " stopPreview: " + previewing + ", " + (cameraDevice != null));
        if(previewing && cameraDevice != null) {
            try {
                cameraDevice.stopRenderCameraStream();
            }catch (CameraException e){
                e.printStackTrace();
            }
        }
        if(cameraDevice != null) {
            try {
                if (textureView.getSurface() != null) {
                    cameraDevice.removeSurface(textureView.getSurface());
                }
            }catch (CameraException e){
                e.printStackTrace();
            }
        }
        previewing = false;
    }

    /**
     * Needs a connected device and no active preview. If the view has no surface yet, previewing
     * stays false and nothing is attached here.
     */
    public void startPreview() {
        CameraLogger.logSelvovel(TAG + " startPreview: " + previewing + ", " + (cameraDevice != null) + ", " + (cameraDevice != null && cameraDevice.isCameraConnected()));
        if(!previewing && cameraDevice != null && cameraDevice.isCameraConnected()) {
            try {
                CameraLogger.logSelvovel(TAG + " startPreview1: " + (textureView != null) + ", " + (textureView.getSurface() != null));
                if (textureView.getSurface() != null) {
                    cameraDevice.addSurface(textureView.getSurface(), false);
                    // Each start builds a fresh callback, which resets its fps counter and its
                    // last-report time.
                    frameCallback = new PreviewFrameCallback(handler);
                    cameraDevice.setFrameCallback(frameCallback, IUVCCameraService.PIXEL_FORMAT_NV21);
                    previewing = true;
                }
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * close runs first, while the activity is still set, because disconnect posts its UI work
     * through the activity.
     */
    public void release() {
        CameraLogger.logSelvovel(TAG + " Release");
        close();
        ZenraVo.getInstance().removeListener(glassStatusListener);
        activity = null;
    }

    /**
     * event handler for camera surface
     */
    private SurfaceCallback surfaceCallback = new SurfaceCallback() {

        // Reattaches a recreated surface to an existing device. It does not install a frame
        // callback or set previewing.
        @Override
        public void onSurfaceCreated(Surface surface) {
            CameraLogger.logSelvovel(TAG + " onSurfaceCreated");
            if(cameraDevice != null) {
                try {
                    if (textureView.getSurface() != null) {
                        cameraDevice.addSurface(textureView.getSurface(), false);
                    }
                }catch (CameraException e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSurfaceChanged(Surface surface, int width, int height) {
            CameraLogger.logSelvovel(TAG + " onSurfaceChanged");
        }

        @Override
        public void onSurfaceUpdate(Surface surface) {
        }

        @Override
        public void onSurfaceDestroy(Surface surface) {
            CameraLogger.logSelvovel(TAG + " onSurfaceDestroy");
            // During disconnect the device is being disconnected and released, so removing the
            // surface is skipped.
            if(!disconnecting && cameraDevice != null) {
                try {
                    cameraDevice.removeSurface(surface);
                }catch (CameraException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns without touching any state when ZenraVo has no glasses device. The camera client is
     * created once and then reused. A new device is opened only when there is none or it is not
     * opened. Size, rate and connect() are skipped when the camera is already connected. Errors
     * are logged and skip the open notifications.
     */
    private void connect() {
        CameraLogger.logSelvovel(TAG + " connect");

        IGlass3Device glassDevice = ZenraVo.getInstance().getGlassDevice();
        if (glassDevice == null) {
            return;
        }
        disconnecting = false;
        try {
            if (cameraClient == null) {
                CameraLogger.logSelvovel(TAG + " mCameraClient is null");
                cameraClient = (ICameraClient) SelvoVelGlass3SDK.getInstance().getGlass3Client(IGlass3Device.Glass3DeviceClient.CAMERA);
            }

            if (cameraDevice == null || !cameraDevice.isCameraOpened()) {
                CameraLogger.logSelvovel(TAG + " Create new one:" + cameraStatusListener);
                cameraDevice = cameraClient.openCamera(glassDevice, cameraStatusListener);
            }
            CameraLogger.logSelvovel(TAG + " connect:" + cameraDevice.isCameraConnected());
            if (cameraDevice.isCameraConnected()) {
                CameraLogger.logSelvovel(TAG + " camera already connect:");
                connected = true;
            } else {
                // Example: if the device lists 1920x1080 at 30 and 60, the rate becomes 60. If the
                // size isn't listed, the result is -1, and the code falls back to 1280x720, then
                // to 30 fps if that size is missing too.
                frameRate = findFrameRate(previewWidth, previewHeight);
                if (frameRate == -1) {
                    CameraLogger.logExternalCamera(String.format("Do not support the resolution: %dx%d", previewWidth, previewHeight));
                    previewWidth = 1280;
                    previewHeight = 720;
                    frameRate = findFrameRate(previewWidth, previewHeight);
                    if(frameRate == -1)
                        frameRate = 30;
                }

                CameraLogger.logSelvovel(TAG + " connect:" + previewWidth + "x" + previewHeight + "x" +frameRate);
                ZenraVo.getInstance().setResolutionText(previewWidth + "x" + previewHeight + " " + frameRate + "fps");

                // fov defaults to 3, so a newer device starts in mode 4.
                if (useOldGenerationGlass) {
                    cameraDevice.setPreviewSize(previewWidth, previewHeight, frameRate);
                } else {
                    cameraDevice.setPreviewSize(previewWidth, previewHeight, frameRate, mapFovToMode(fov));
                }
                // Example: 1280x720 gives an aspect ratio of about 1.778.
                textureView.setAspectRatio(1.0 * previewWidth / (float) previewHeight);
                // A failure to enable echo cancellation is swallowed so that it cannot stop the
                // camera from connecting.
                try {
                    glassDevice.setAudioEchoCancelation(true);
                }catch (Exception e){
                }
                cameraDevice.connect();
                connected = true;
            }

            // Listeners are told the open size on both branches. An exception thrown before this
            // point skips both notifications.
            if (cameraEventListener != null) {
                cameraEventListener.onOpened(previewWidth, previewHeight);
            }
            notifyCameraOpened();
            return;
        } catch (CameraException e) {
            CameraLogger.logSelvovel(TAG + " exception: " + Log.getStackTraceString(e));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initSdk(Activity mActivity) {
        CameraLogger.logSelvovel(TAG + " initSDK");
        renderView = LayoutInflater.from(activity).inflate(Layouts.fragment_camera_render, null);
        // Registering the surface callback here lets surface creation and destruction attach or
        // detach the preview.
        textureView.setSurfaceCallback(surfaceCallback);
        textureView.setAspectRatio(cameraHelper.M() * 1.0 / (float) cameraHelper.L());

        ZenraVo.getInstance().initSdk(mActivity);
        ZenraVo.getInstance().addListener(glassStatusListener);

        // connect calls made before this runnable runs still see the default true.
        useOldGenerationGlass = ZenraVo.getInstance().isSupported();
    }

    /**
     * This outer counter is not read in the shown code; PreviewFrameCallback keeps its own.
     */
    private FpsCounter fpsCounter = new FpsCounter();
    /**
     * Passes each frame, with its own width and height, unchanged to the second-screen method of
     * the preview listener.
     */
    private final IRenderFrameCallback renderFrameCallback = new IRenderFrameCallback() {
        @Override
        public void onFrameAvailable(byte[] bytes, int width, int height) {
            if(previewResultListener != null){
                previewResultListener.onPreviewResultOnSecondScreen(bytes, width, height);
            }
        }
    };


    /**
     * Handed to openCamera. onCameraConnected starts the preview in the same way as startPreview,
     * but without rechecking isCameraConnected.
     */
    CameraStatusListener cameraStatusListener = new CameraStatusListener() {
        @Override
        public void onCameraConnected() {
            CameraLogger.logSelvovel("CameraStatusListener#onCameraConnected " + previewing + "," + (cameraDevice != null));
            if(!previewing && cameraDevice != null) {
                try {
                    CameraLogger.logSelvovel(TAG + " onCameraConnected1: " + (textureView != null) + ", " + (textureView.getSurface() != null));
                    if (textureView.getSurface() != null) {
                        CameraLogger.logSelvovel("onCameraConnected3: " + previewing + "," + (cameraDevice != null));
                        cameraDevice.addSurface(textureView.getSurface(), false);
                        frameCallback = new PreviewFrameCallback(handler);
                        cameraDevice.setFrameCallback(frameCallback, IUVCCameraService.PIXEL_FORMAT_NV21);
                        previewing = true;
                    }
                } catch (CameraException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCameraDisconnected() {
            CameraLogger.logSelvovel(TAG + " CameraStatusListener#onCameraDisconnected");
            // Only the preview is stopped here. The device stays open, so a later connect can
            // reuse it if it is still opened.
            stopPreview();
        }

        @Override
        public void onError(int code) {
            CameraLogger.logSelvovel(TAG + " CameraStatusListener#onError");
        }

        @Override
        public void onCameraOpened() {
            CameraLogger.logSelvovel(TAG + " CameraStatusListener#onCameraOpened");
        }

        @Override
        public void onCameraClosed() {
            CameraLogger.logSelvovel(TAG + " CameraStatusListener#onCameraClosed");
        }

    };

    /**
     * Field-of-view level from 1 to 3, clamped in setFov. getZoom maps it to 100 to 300: level 3
     * is 100 and level 1 is 300.
     */
    private int fov = 3;



    public void close() {
        stopPreview();
        disconnect();
    }

    /**
     * cameraDevice is nulled only if both disconnect and release succeed; after an exception it
     * stays set. connected is cleared whatever happens. The helper call and the close
     * notifications run on the UI thread.
     */
    private void disconnect() {
        CameraLogger.logSelvovel(TAG + " disconnect");
        disconnecting = true;
        if (cameraDevice != null) {
            try {
                cameraDevice.disconnect();
                cameraDevice.release();
                cameraDevice = null;
            }catch (CameraException e){
                CameraLogger.logSelvovel(TAG + " exception 2: " + Log.getStackTraceString(e));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        connected = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraHelper.h0();
                if (cameraEventListener != null) {
                    cameraEventListener.onClosed(0);
                }
                notifyCameraClosed();
            }
        });

    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Receives NV21 frames from the device and forwards them, and reports fps about once a second
     * through the given Handler.
     */
    private class PreviewFrameCallback implements IFrameCallback {

        /**
         * Starts at 0, so the first accepted frame reports fps at once.
         */
        private long lastFrameTime;
        private FpsCounter fpsCounter = new FpsCounter();

        private Handler handlerFPS;

        private PreviewFrameCallback(Handler handlerFPS) {
            this.handlerFPS = handlerFPS;
        }

        @Override
        public void onFrameAvailable(byte[] bytes) {
            int length = bytes.length;
            // only NV21 frames matching the current preview size are forwarded
            if (previewWidth * previewHeight * 3 != 2 * length) {
                return;
            }
            if (previewResultListener != null) {
                previewResultListener.onPreviewResult(bytes, previewWidth, previewHeight);
            }
            // Raw frames reach the recorder only when the flag is set and a recorder exists.
            if(rawYuvEnabled && mp4Recorder != null){
                mp4Recorder.setRawYuv(bytes, previewWidth, previewHeight);
            }
            fpsCounter.count();

            // Compares wall-clock time; after more than 1000 ms it refreshes the counter and posts
            // it as what 2.
            if(System.currentTimeMillis() - lastFrameTime > 1000){
                fpsCounter.update();
                this.handlerFPS.obtainMessage(2, fpsCounter.getFps()).sendToTarget();
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }

    public void setOnPreViewResultListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        previewResultListener = listener;
    }

    /**
     * Receives onOpened with the preview size from connect and resize, and onClosed(0) from
     * disconnect.
     */
    AbstractUVCCameraHandler.OnUVCCameraEventListener cameraEventListener;

    public void setOnUVCCameraEventListener(AbstractUVCCameraHandler.OnUVCCameraEventListener listener) {
        cameraEventListener = listener;
    }

    private boolean rawYuvEnabled;

    private MP4Recorder mp4Recorder;

    /**
     * Iteration works on a snapshot, so the notify loops can remove a failing callback mid-loop
     * without a ConcurrentModificationException. Adding the same callback again has no effect.
     */
    private final Set<AbstractUVCCameraHandler.CameraCallback> cameraCallbacks = new CopyOnWriteArraySet<>();

    /**
     * 指向预览结果的监听器,用户提供,可以选择性的实现onPreviewResult,吧预览结果yuv数据回调给用户
     */
    AbstractUVCCameraHandler.OnPreViewResultListener previewResultListener;

    /**
     * Sends encoded data and the finished file path to the static
     * AbstractUVCCameraHandler.mListener when it is set, and tells registered callbacks when
     * recording starts or stops. Split-video events are ignored.
     */
    private MP4Recorder.OnMP4EncodeResultListener recordResultListener = new MP4Recorder.OnMP4EncodeResultListener() {

        @Override
        public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {
            if (AbstractUVCCameraHandler.mListener != null) {
                AbstractUVCCameraHandler.mListener.onEncodeResult(data, offset, length, timestamp, type);
            }
        }

        @Override
        public void onStartRecording() {
            notifyRecordingStarted();
        }

        @Override
        public void onStopRecording(String path) {
            notifyRecordingStopped();
            if (AbstractUVCCameraHandler.mListener != null) {
                AbstractUVCCameraHandler.mListener.onRecordResult(path);
            }
        }

        @Override
        public void onSplitVideo(String filePath, int index) {

        }
    };

    /**
     * Null callbacks are ignored.
     */
    public void addCallback(AbstractUVCCameraHandler.CameraCallback callback) {
        if (callback != null) {
            cameraCallbacks.add(callback);
        }
    }

    /**
     * A callback that throws is dropped for good and gets no later events.
     */
    private void notifyRecordingStarted() {
        for (AbstractUVCCameraHandler.CameraCallback callback : cameraCallbacks) {
            try {
                callback.onStartRecording();
            } catch (Exception e) {
                cameraCallbacks.remove(callback);
                Log.w(TAG, e);
            }
        }
    }

    private void notifyRecordingStopped() {
        for (AbstractUVCCameraHandler.CameraCallback callback : cameraCallbacks) {
            try {
                callback.onStopRecording();
            } catch (Exception e) {
                cameraCallbacks.remove(callback);
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Does nothing, and leaves fov unchanged, when there is no device. Otherwise it clamps the
     * level to 1..3 (0 becomes 1, 5 becomes 3) and stores it before calling the device, so fov
     * changes even if setFov then throws.
     */
    private void setFov(int fovLevel) {
        if(cameraDevice == null)
            return;

        try {
            Log.d("whl2", "setFov1:" + fovLevel);
            fovLevel = fovLevel >= 1?fovLevel<=3?fovLevel:3:1;
            Log.d("whl2", "setFov2:" + fov + ", mUseOldGenerationGlass:" + useOldGenerationGlass);
            fov = fovLevel;
            if(useOldGenerationGlass) {
                cameraDevice.setFov(fovLevel);
            }else{
                int mode = mapFovToMode(fovLevel);
                cameraDevice.setFov(mode);
            }
        }catch (CameraException e){
            e.printStackTrace();
        }
    }

    /**
     * Level 1 maps to mode 7 and level 2 to mode 6. Level 3 and any value outside 1..3 map to mode
     * 4.
     */
    int mapFovToMode(int fov) {
        switch (fov) {
            case 1:
                return 7;
            case 2:
                return 6;
            case 3:
            default:
                return 4;
        }
    }

    /**
     * Same removal rule as the recording notifications.
     */
    private void notifyCameraOpened() {
        for (AbstractUVCCameraHandler.CameraCallback callback : cameraCallbacks) {
            if(callback == null){
                continue;
            }
            try {
                callback.onOpen();
            } catch (Exception e) {
                cameraCallbacks.remove(callback);
                Log.w(TAG, e);
            }
        }
    }

    private void notifyCameraClosed() {
        for (AbstractUVCCameraHandler.CameraCallback callback : cameraCallbacks) {
            try {
                callback.onClose();
            } catch (Exception e) {
                cameraCallbacks.remove(callback);
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Returns the highest rate, truncated to int, among entries whose size matches exactly.
     * Example: 29.97 becomes 29. It returns -1 when there is no device, the list is null, no entry
     * matches, or the query throws.
     */
    public int findFrameRate(int width, int height) {
        int defaultRate = -1;
        if (cameraDevice != null) {
            try {
                List<Size> sizeList = cameraDevice.getSupportedPreviewSizeList();
                if(sizeList != null) {
                    String[] res = new String[sizeList.size()];
                    for (int i = 0; i < sizeList.size(); i++) {
                        Size size = sizeList.get(i);
                        if (size.width == width && size.height == height) {
                            float rate = size.getCurrentFrameRate();
                            if (rate > defaultRate) {
                                defaultRate = (int) rate;
                            }
                        }
                    }
                }
            }catch (CameraException e){
                e.printStackTrace();
            }
        }
        return defaultRate;
    }

    /**
     * Converts each listed entry into a serenegiant Size carrying only width and height, so a size
     * listed at several rates appears several times. The result is empty when there is no device
     * or the query fails.
     */
    public List getSupportedPreviewSizes() {
        List sizeListFilter = new ArrayList();
        if (cameraDevice != null) {
            try {
                List<Size> sizeList = cameraDevice.getSupportedPreviewSizeList();
                if(sizeList != null) {
                    String[] res = new String[sizeList.size()];
                    for (int i = 0; i < sizeList.size(); i++) {
                        Size size = sizeList.get(i);
                        res[i] = size.width + "," + size.height + "," + (int)size.getCurrentFrameRate();
                        com.serenegiant.usb.Size sizeTmp = new com.serenegiant.usb.Size(0, 0, 0, size.width, size.height);
                        sizeListFilter.add(sizeTmp);
                    }
                }
            }catch (CameraException e){
                e.printStackTrace();
            }
        }
        return sizeListFilter;
    }

    /**
     * Acts only on a connected device. An unlisted size is logged and changes nothing. The stored
     * frameRate is kept rather than recomputed for the new size. A new frame callback is installed
     * so its fps counter starts over.
     */
    public void resize(int width, int height) {
        try {
            if (cameraClient != null && cameraDevice != null && cameraDevice.isCameraConnected()) {
                if (findFrameRate(width, height) == -1) {
                    CameraLogger.logExternalCamera(String.format("Do not support the resolution: %dx%d", width, height));
                    return;
                }
                textureView.setAspectRatio((float)width / height);
                ZenraVo.getInstance().setResolutionText(width + "x" + height + " " + frameRate + "fps");
                this.previewWidth = width;
                this.previewHeight = height;

                cameraDevice.resize(width, height, frameRate);
                if (cameraEventListener != null) {
                    cameraEventListener.onOpened(this.previewWidth, this.previewHeight);
                }
                frameCallback = new PreviewFrameCallback(handler);
                cameraDevice.setFrameCallback(frameCallback, IUVCCameraService.PIXEL_FORMAT_NV21);
            }
        }catch (CameraException e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, and never calls the listener, when there is no device. Otherwise it blocks the
     * calling thread for one second before reporting the path. Any exception is reported as a
     * failure with code 300.
     */
    public void captureStill(String imagePath, AbstractUVCCameraHandler.OnCaptureListener listener) {
        if(cameraDevice != null){
            try {
                cameraDevice.takePicture(imagePath);
                Thread.sleep(1000);
                listener.onCaptureResult(imagePath);
            } catch (Exception e) {
                listener.onCaptureFailed(300, e.toString());
            }
        }
    }

    /**
     * Returns -1 when there is no device or setEc fails, and 0 on success. A code of 0 resets the
     * level to 0. Other levels are clamped to -30..30, so 45 becomes 30.
     */
    public int setExposure(int level, int code) {

        if (cameraDevice == null)
            return -1;
        if(code == 0)
            level = 0;
        Log.d("whl2", "adjustExposure:" + level);
        level = level<-30?-30:level>30?30:level;
        try {
            Log.d("whl2", "setEc:" + level);
            cameraDevice.setEc(level);
        }catch (CameraException e){
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    public int setZoom(int zoom) {
        Log.d("whl2", "Zoom:" + zoom);

        // Integer division maps 100 to level 3, 200 to 2 and 300 to 1, and 250 gives level 2.
        // Above 300 the level falls to 0 or below, and below 100 it reaches 4; setFov clamps both
        // back into 1..3.
        setFov(3 - zoom / 100 + 1);
        return 0;
    }

    /**
     * Minimum, maximum and step of 100, 300 and 100, matching what setZoom and getZoom handle.
     */
    public int[] getZoomRange() {
        int[] arr = new int[3];
        arr[0] = 100;
        arr[1] = 300;
        arr[2] = 100;
        return arr;
    }

    /**
     * Minimum, maximum and step of -30, 30 and 10. The bounds match the clamp in setExposure.
     */
    public int[] getExposureRange() {
        int[] arr = new int[3];
        arr[0] = -30;
        arr[1] = 30;
        arr[2] = 10;
        return arr;
    }

    /**
     * Passes 3 to setAe when the flag is true and 0 when it is false. The getter calls only log
     * the state before and after.
     */
    public int enableManualFocus(boolean autoFocus) {
        if (cameraDevice == null)
            return -1;

        try {
            Log.d("whl2", "GetAe:" + cameraDevice.getAe());
            Log.d("whl2", "GetAeLock:" + cameraDevice.getAeLock());
            Log.d("whl2", "GetRoi:" + cameraDevice.getRoi());

            Log.d("whl2", "enableManualFocus:" + autoFocus);
            cameraDevice.setAe(autoFocus ? 3 : 0);

            Log.d("whl2", "GetAe:" + cameraDevice.getAe());
            Log.d("whl2", "GetAeLock:" + cameraDevice.getAeLock());
        }catch (CameraException e){
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public int setFocusRoi(PointF point, int ruleWidth, int ruleHeight, boolean exposure) {
        if (cameraDevice == null)
            return -1;

        try {
            Log.d("whl2", "GetRoi:" + cameraDevice.getRoi());

            // The rectangle is centred on the point. Half-sizes use integer division before the
            // float subtraction. Example: point (100,80) with 50x40 gives (75,60,125,100). Results
            // may be negative and are passed as they are.
            CameraRoi roi = new CameraRoi((int)(point.x - ruleWidth/2), (int)(point.y - ruleHeight/2),
                                                (int)(point.x + ruleWidth/2), (int)(point.y + ruleHeight/2));
            Log.d("whl2", "setRoi:" + roi);
            cameraDevice.setRoi(roi);
            Log.d("whl2", "GetRoi:" + cameraDevice.getRoi());
        }catch (CameraException e){
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public int zoomIn() {
        // A lower level raises getZoom by 100; it stops at level 1, which is 300.
        setFov(fov - 1);
        return 0;
    }

    public int zoomOut() {
        setFov(fov + 1);
        return 0;
    }

    public int getZoom() {
        // The inverse of setZoom: level 2 gives 200.
        return (3 - fov + 1)*100;
    }

    /**
     * getExposure returns -1 when there is no device, so that case also reads as adjusted.
     */
    public boolean isExposureAdjusted() {
        try {
            if(getExposure() != 0)
                return true;
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Returns the device's getEc value, or -1 when there is no device or any exception occurs. The
     * other getter calls only log.
     */
    public int getExposure() {
        if (cameraDevice == null)
            return -1;

        try {
            Log.d("whl2", "GetAe:" + cameraDevice.getAe());
            Log.d("whl2", "GetAeLock:" + cameraDevice.getAeLock());
            Log.d("whl2", "GetRoi:" + cameraDevice.getRoi());

            Log.d("whl2", "GetAc:" + cameraDevice.getEc());
            Log.d("whl2", "GetAeLock:" + cameraDevice.getAeLock());
            return cameraDevice.getEc();
        }catch (CameraException e){
            e.printStackTrace();
        }catch (Exception e1){
            e1.printStackTrace();
        }
        return -1;
    }

    /**
     * Always true, whatever the device state.
     */
    public boolean isSupported() {
        return true;
    }
}
