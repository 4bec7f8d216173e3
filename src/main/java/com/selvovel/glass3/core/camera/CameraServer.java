/*
 * Runs one UVC camera on its own looper thread and exposes it to listeners in other processes.
 * CameraServer is a Handler bound to CameraThread's looper: lifecycle, preview, capture and
 * recording calls post MSG_* messages that handleMessage passes to CameraThread's handle* methods,
 * while the exposure, focus and ROI getters and setters call the camera directly on the caller's
 * thread. createServer starts the thread and blocks until run() has built the server; release
 * eventually quits the looper, after which run() clears the server and shuts down the shared
 * executor. Preview is drawn into a RendererHolder surface and a virtual display, frame listeners
 * receive copies through per-format FrameDispatchers writing into shared memory, and recording
 * adds an MP4RecordClient encoder surface to the renderer. State changes reach listeners through
 * three RemoteCallbackList groups for camera state, recording state and recording audio.
 */
package com.selvovel.glass3.core.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.selvovel.glass3.core.R;
import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glass3.library.camera.IFrameCallback;
import com.selvovel.glass3.library.camera.ISyncCameraInfoListener;
import com.selvovel.glass3.library.camera.IUVCCameraService;
import com.selvovel.glass3.library.camera.UVCCamera;
import com.selvovel.glass3.library.camera.entity.CameraAeData;
import com.selvovel.glass3.library.camera.entity.CameraAfData;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.CameraExif;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.RecordParameter;
import com.selvovel.glass3.library.camera.entity.Size;
import com.selvovel.glass3.library.proxy.CommandProxy;
import com.selvovel.glass3.library.proxy.CommandProxyManager;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.memory.SharedMemoryController;
import com.selvovel.glxss.common.memory.SharedMemoryDescriptor;
import com.selvovel.glxss.common.push.StreamParam;
import com.selvovel.glxss.common.push.record.MP4RecordClient;
import com.selvovel.glxss.common.push.record.RecordController;
import com.selvovel.glxss.common.thread.threadpool.IExecutor;
import com.selvovel.glxss.common.thread.threadpool.ThreadPools;
import com.selvovel.glxss.common.thread.threadpool.ThreadExecutor;
import com.selvovel.glxss.common.utils.FileUtil;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.StringUtil;
import com.selvovel.glxss.common.utils.ToastUtils;
import com.selvovel.support.uvc.glutils.RenderHolderCallback;
import com.selvovel.support.uvc.glutils.RendererHolder;
import com.selvovel.support.uvc.utils.BuildCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CameraServer extends Handler {

    private final static String TAG = "CameraServer";

    /**
     * 支持的CPU
     */
    final static String[] supportedCpus = {
            "MT8768"
    };

    /**
     * UVC控制器
     */
    private final CameraThread cameraThread;

    /**
     * Static, so one recorder is shared by every server in the process. A non-null value means a
     * recording has been set up, and handleStartRecording returns at once while it is set;
     * handleStopRecording, a STOPPED status from the recorder and a failed start all set it back
     * to null.
     */
    private static MP4RecordClient recordClient;

    /**
     * Set by takePicture and captureStill before their messages are posted, so a second request is
     * dropped while one is pending. Cleared in handleCapturePicture's frame callback, in
     * handleStopPreview and in handleClose. volatile because the camera's frame callback and the
     * looper thread write it while callers read it.
     */
    volatile boolean captureInProgress;

    /**
     * Static audio buffer for recording, created on the recorder's first audio init and announced
     * to every audio listener through its descriptor. handleStopRecording and handleStopPreview
     * close it and null both fields, so the next recording creates a fresh one.
     */
    private static SharedMemoryController audioSharedMemory;
    private static SharedMemoryDescriptor audioSharedMemoryDescriptor;

    /**
     * Record listeners are one-shot per recording: notifyRecordStopped and notifyRecordError
     * unregister all of them after broadcasting, so a caller has to register again before the next
     * recording to hear about it.
     */
    private final RemoteCallbackList<IUVCServiceRecordCallback> recordCallbacks
            = new RemoteCallbackList<>();

    /**
     * 录像音频数据回调
     */
    private final RemoteCallbackList<IUVCServiceRecordAudioCallback> audioCallbacks
            = new RemoteCallbackList<>();

    /**
     * Requested preview settings, 1280x720 at 30 fps unless resize or setPreviewSize accepted
     * another size from the supported list. connect sends them with MSG_START_PREVIEW, and
     * takePicture and captureStill pass width and height as the expected frame size.
     */
    private int width = 1280;
    private int height = 720;
    private int fps = 30;
    /**
     * 0 means no field of view was requested; for product ids of 112 and above handleStartPreview
     * then uses 5.
     */
    private int fov = 0;

    /**
     * Synchronized on the class so the static executor is created only once while none exists;
     * CameraThread.run shuts it down and nulls it when its looper ends, and the next call here
     * makes a new one. The returned server may be null if the thread has not built it within
     * awaitServer's 3000 ms wait.
     */
    public synchronized static CameraServer createServer(Context context, USBMonitor.UsbControlBlock ctrlBlock, int cameraId) {
        LogUtil.i(TAG, "createServer:");
        if (executor == null) {
            executor = ThreadPools.newExceedWaitPool(1, 2, 10L, TimeUnit.SECONDS, "CameraServer");
        }
        final CameraThread thread = new CameraThread(context, ctrlBlock, cameraId);
        thread.start();
        return thread.awaitServer();
    }

    /**
     * 注册回调
     *
     * @param callback 回调服务
     */
    public void registerCallback(IUVCServiceCallback callback) {
        // close() kills the list; a server opened again after it takes a new one.
        if (callbacks == null) {
            callbacks = new RemoteCallbackList<>();
        }
        // The count is logged before the new callback is added, so it shows the listeners already
        // registered.
        LogUtil.i(TAG, "registerCallback: count=" + callbacks.getRegisteredCallbackCount());
        if (callback != null) {
            callbacks.register(callback);
        }
    }

    /**
     * 释放
     */
    public void killCallback() {
        // After kill, callbacks is null until the next registerCallback makes a new list. Every
        // camera-state notify returns without calling anyone until then.
        if (callbacks != null) {
            callbacks.kill();
            callbacks = null;
        }
    }

    /**
     * Called from the recorder's status listener when the status becomes PAUSED. A listener that
     * throws is logged and skipped, and the others are still called.
     */
    private void notifyRecordPaused() {
        if (recordCallbacks == null) {
            LogUtil.w(TAG, "processOnRecordPause uvc callback is null");
            return;
        }

        // beginBroadcast takes a snapshot of the live listeners; it has to be matched by
        // finishBroadcast on the same list before another broadcast on that list can begin.
        final int n = recordCallbacks.beginBroadcast();
        LogUtil.i(TAG, "processOnRecordPause count:" + n);
        for (int i = 0; i < n; i++) {
            try {
                recordCallbacks.getBroadcastItem(i).onRecordPaused();
            } catch (Exception e) {
                LogUtil.e(TAG, "failed to call processOnRecordPause#onDisConnected");
            }
        }
        recordCallbacks.finishBroadcast();
    }

    /**
     * 注册录像状态回调
     *
     * @param callback 回调服务
     */
    public void registerRecordCallback(IUVCServiceRecordCallback callback) {
        // Registering the same binder twice keeps a single entry, since RemoteCallbackList stores
        // listeners by binder.
        LogUtil.i(TAG, "registerRecordCallback:");
        if (callback == null) {
            return;
        }
        recordCallbacks.register(callback);
    }

    /**
     * 注册录像音频回调
     *
     * @param callback 回调服务
     */
    public boolean registerRecordAudioCallback(IUVCServiceRecordAudioCallback callback) {
        // Returns RemoteCallbackList.register's result: false for a null callback, for one already
        // registered and for a list that has been killed.
        LogUtil.i(TAG, "registerRecordAudioCallback:");
        if (callback == null) {
            return false;
        }
        return audioCallbacks.register(callback);
    }

    /**
     * 注销录像音频回调
     *
     * @param callback 回调服务
     */
    public boolean unregisterRecordAudioCallback(IUVCServiceRecordAudioCallback callback) {
        // Returns false for null or for a callback that was not registered.
        LogUtil.i(TAG, "unregisterRecordAudioCallback:");
        if (callback == null) {
            return false;
        }
        return audioCallbacks.unregister(callback);
    }

    /**
     * 清理录像回调
     */
    public void clearRecordCallback() {
        // Opens a broadcast only so getBroadcastItem can be used, then unregisters each snapshot
        // item from the last index to the first. notifyRecordError and notifyRecordStopped call it
        // after their broadcast is finished, and close calls it twice.
        LogUtil.i(TAG, "clearRecordCallback:");

        recordCallbacks.beginBroadcast();
        for (int i = recordCallbacks.getRegisteredCallbackCount() - 1; i >= 0; i--) {
            IUVCServiceRecordCallback callback = recordCallbacks.getBroadcastItem(i);
            if (null != callback) {
                recordCallbacks.unregister(callback);
            }
        }
        recordCallbacks.finishBroadcast();
    }

    /**
     * Runs on CameraThread inside run() after Looper.prepare, so the Handler superclass binds to
     * that thread's looper and handleMessage always runs there. The renderer starts at the default
     * 1280x720.
     */
    private CameraServer(CameraThread thread) {
        LogUtil.i(TAG, "Constructor:");
        cameraThread = thread;
        renderer = new RendererHolder(width, height, rendererCallback);

        // Without a context no virtual display is created, and getRenderDisplayId then returns -1.
        if (thread != null && thread.context != null) {
            DisplayManager manager = (DisplayManager) thread.context.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            // The hash code makes the display name unique per server. The display starts at the
            // preview size with density 320 and no surface; setRenderSurface attaches one, and
            // resize and setPreviewSize resize it with the renderer.
            renderDisplay = manager.createVirtualDisplay(TAG + hashCode(),
                    width, height,
                    320, null,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, null, null);
            LogUtil.i(TAG, "created camera render display: " + renderDisplay);
        }
    }

    /**
     * 清理相机资源
     */
    public void close() {
        // Order matters: the stop-recording and frame-callback messages are queued before
        // MSG_STOP_PREVIEW and MSG_STOP, so the looper handles them first. stopRecording queues a
        // message only while recording, and the first clearRecordCallback drops record listeners
        // before any stop notification could reach them.
        LogUtil.i(TAG, "close:");
        clearRecordCallback();
        stopRecording();
        setOnAutoFocusListener(null);
        // handleClose also synchronizes on handlerLock, so it can only run once this thread
        // releases the lock inside wait(); its notifyAll then wakes this thread.
        synchronized (cameraThread.handlerLock) {
            // Unregisters only the pixel format 7 listener; listeners on the other formats are
            // released by clearFrameCallbacks, which handleStopPreview runs for MSG_STOP_PREVIEW.
            setOnFrameCallback(null, 7);
            clearRecordCallback();
            sendEmptyMessage(MSG_STOP_PREVIEW);
            sendEmptyMessage(MSG_STOP);

            try {
                LogUtil.i(TAG, "close: wait...");
                // Returns after handleClose's notifyAll or after 1500 ms, whichever comes first;
                // the finally block kills the callbacks in either case.
                cameraThread.handlerLock.wait(1500);
                LogUtil.i(TAG, "close: end");
            } catch (final InterruptedException e) {
                Log.w(TAG, e);
            } finally {
                // Runs even if the wait is interrupted. After it, callbacks is null and every
                // camera-state notify returns early, until a listener is registered again.
                killCallback();
            }
        }
    }

    /**
     * 释放相机资源
     */
    public synchronized void release() {
        // Synchronized so two release calls cannot free the renderer and display twice. After
        // this, addSurface, removeSurface and captureScreen do nothing because the renderer is
        // null.
        LogUtil.i(TAG, "release:");
        close();
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (renderDisplay != null) {
            renderDisplay.release();
            renderDisplay = null;
        }
        try {
            // MSG_RELEASE is queued after close's MSG_STOP, so the USB block is closed and the
            // looper quit only after the camera is closed. Once the looper has quit,
            // sendEmptyMessage returns false instead of delivering.
            sendEmptyMessage(MSG_RELEASE);
        } catch (final Exception e) {
        }
    }

    /**
     * 连接相机
     */
    public void open() {
        // Either posts MSG_OPEN or, when the camera is already open, only broadcasts onOpened
        // again, so a listener registered late still learns the camera state.
        LogUtil.i(TAG, "connect:");
        if (cameraThread == null) {
            LogUtil.w(TAG, "CameraThread is null");
            return;
        }

        if (!cameraThread.isOpened()) {
            sendMessage(obtainMessage(MSG_OPEN));
        } else {
            LogUtil.i(TAG, "already connected, just call callback");
            notifyCameraOpened();
        }
    }

    /**
     * 关闭相机预览
     */
    public void disconnect() {
        // Calls handleStopPreview directly on the caller's thread instead of posting it, so
        // preview stops before this returns; recording stop is still posted and runs later on the
        // looper.
        LogUtil.i(TAG, "disconnect:");
        stopRecording();
        setOnAutoFocusListener(null);
        if (cameraThread != null && cameraThread.isConnected()) {
            cameraThread.handleStopPreview();
        }
    }

    /**
     * 相机是否已打开
     */
    public boolean isCameraOpened() {
        // Opened means camera.open succeeded in handleOpen; handleClose and a failed resize set
        // the flag back to false.
        return cameraThread != null && cameraThread.isOpened();
    }

    /**
     * 相机是否已打开并在预览
     */
    public boolean isCameraConnected() {
        // Connected means previewing: set when handleStartPreview calls startPreview and cleared
        // by handleStopPreview, handleClose or a failed resize.
        return cameraThread != null && cameraThread.isOpened() && cameraThread.isConnected();
    }

    /**
     * 获取当前分辨率
     *
     * @return 分辨率
     */
    public Size getPreviewSize() {
        // Returns the camera's own current size, or null while no camera object exists.
        return cameraThread.getPreviewSize();
    }

    /**
     * 获取支持的预览分辨率列表
     */
    public List<Size> getSupportedPreviewSizeList() {
        // Parsed again from the camera's JSON on each call; null while there is no camera, and
        // empty when the JSON is empty.
        return cameraThread.getSupportedPreviewSizeList();
    }

    /**
     * 调整fps
     *
     * @param fps 帧率
     */
    public void adjustFps(int fps) {
        // Forwarded to the camera on the caller's thread; does nothing while there is no camera.
        if (cameraThread == null) {
            return;
        }
        cameraThread.adjustFps(fps);
    }

    /**
     * 拍照
     *
     * @param pictureCallback 拍照回调
     */
    public void takePicture(final IUVCServicePictureCallback pictureCallback) {
        // Plays the shutter sound and queues the capture; both run in that order on the looper.
        // The frame is read with the server's requested width and height, not the live camera
        // size, and delivered through the callback's shared memory instead of a file.
        if (pictureCallback == null) {
            LogUtil.e(TAG, "takePicture pictureCallback is null");
            return;
        }

        // A request made while another capture is pending is dropped without calling the callback.
        if (captureInProgress) {
            LogUtil.w(TAG, "takePicture in progress");
            return;
        }

        // Set before posting, so a second call made before the looper runs is refused.
        captureInProgress = true;
        sendMessage(obtainMessage(MSG_PLAY_SOUND));
        sendMessage(obtainMessage(MSG_CAPTURE_PICTURE, width, height, pictureCallback));
    }

    /**
     * 拍照（缩略图）
     *
     * @param picturePath 图片路径
     */
    public void captureScreen(final String picturePath) {
        // Saves the renderer's current output directly on the caller's thread; unlike captureStill
        // it ignores captureInProgress and recording. A FileNotFoundException only prints its
        // stack trace, and nothing happens after release has nulled the renderer.
        if (TextUtils.isEmpty(picturePath)) {
            LogUtil.e(TAG, "captureStill path is null");
            return;
        }
        // 创建缩略图目录
        FileUtil.createDirectory(new File(picturePath).getParentFile());
        try {
            if (renderer != null) {
                renderer.captureStill(picturePath);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照并保存到文件
     *
     * @param picturePath 图片路径
     */
    public void captureStill(final String picturePath) {
        // Unlike takePicture, refused while recording. The frame is taken on the looper by a
        // TakePictureCallback registered for pixel format 5 with the requested size and path.
        if (TextUtils.isEmpty(picturePath)) {
            LogUtil.e(TAG, "takePicture picturePath is null");
            return;
        }

        if (isRecording()) {
            LogUtil.e(TAG, "takePicture when video recoding");
            return;
        }

        if (captureInProgress) {
            LogUtil.w(TAG, "takePicture in progress");
            return;
        }

        captureInProgress = true;
        sendMessage(obtainMessage(MSG_PLAY_SOUND));
        sendMessage(obtainMessage(MSG_TAKE_PICTURE, width, height, picturePath));
    }

    /**
     * 设置Surface
     *
     * @param surface      used for MediaRecorder, must be instance of Surface/Surface/MedidaCodec#createInputSurface etc.
     * @param isRecordable set true if the surface is for MediaRecorder
     */
    public void addSurface(final int id, final Surface surface, final boolean isRecordable) {
        // Ignored once release has nulled the renderer. The recorder also adds its encoder surface
        // here with recordSurfaceId as its id.
        LogUtil.i(TAG, "addSurface:id=" + id + ",surface=" + surface);
        if (renderer != null) {
            renderer.addSurface(id, surface, isRecordable);
        }
    }

    /**
     * 移除Surface
     */
    public void removeSurface(final int id) {
        // Ignored after release.
        LogUtil.i(TAG, "removeSurface:id=" + id);
        if (renderer != null) {
            renderer.removeSurface(id);
        }
    }

    /**
     * Posted so CameraThread stores the surface on its own thread. A null surface is ignored
     * there, and a stored surface takes the place of the renderer surface at the next preview
     * start or resize.
     */
    public void setPreivewDisplay(final Surface surface) {
        LogUtil.i(TAG, "setDisplaySurface=" + surface);
        sendMessage(obtainMessage(MSG_SET_DISPLAY, surface));
    }

    /**
     * The outer catch covers failures outside a single listener call, such as beginBroadcast
     * throwing when another broadcast on the list is still open; finishBroadcast is then skipped.
     */
    private void notifyCameraOpened() {
        if (callbacks == null) {
            LogUtil.w(TAG, "processOnCameraOpened uvc callback is null");
            return;
        }

        LogUtil.d(TAG, "processOnCameraOpened: count = " + callbacks.getRegisteredCallbackCount());
        try {
            final int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onOpened();
                } catch (final Exception e) {
                    LogUtil.e(TAG, "failed to call IOverlayCallback#onOpened");
                }
            }
            callbacks.finishBroadcast();
        } catch (final Exception e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * Called from handleClose only when a camera object was actually destroyed, so closing twice
     * notifies once.
     */
    private void notifyCameraClosed() {
        if (callbacks == null) {
            return;
        }

        LogUtil.i(TAG, "processOnCameraClosed: count=" + callbacks.getRegisteredCallbackCount());
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                if (null != callbacks.getBroadcastItem(i)) {
                    callbacks.getBroadcastItem(i).onClosed();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "failed to call processOnCameraClosed#onClosed");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Sent from handleStartPreview after startPreview, and from connect when preview is already
     * running.
     */
    private void notifyCameraPreviewStarted() {
        if (callbacks == null) {
            LogUtil.w(TAG, "processOnCameraStartPreview uvc callback is null");
            return;
        }

        LogUtil.i(TAG, "processOnCameraStartPreview: count=" + callbacks.getRegisteredCallbackCount());

        try {
            final int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    callbacks.getBroadcastItem(i).onConnected();
                } catch (Exception e) {
                    LogUtil.e(TAG, "failed to call processOnCameraStartPreview#onConnected");
                }
            }
            callbacks.finishBroadcast();
        } catch (final Exception e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * finishBroadcast sits in finally, so a step that throws still closes the broadcast. Called
     * only when preview was running before the stop.
     */
    private void notifyCameraPreviewStopped() {
        if (callbacks == null) {
            return;
        }

        LogUtil.i(TAG, "processOnCameraStopPreview: count=" + callbacks.getRegisteredCallbackCount());
        final int n = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    callbacks.getBroadcastItem(i).onDisconnected();
                } catch (Exception e) {
                    LogUtil.e(TAG, "failed to call processOnCameraStopPreview#onDisConnected");
                }
            }
        } finally {
            if (callbacks != null) {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Receives the non-zero result of camera.open, -402 when preview starts without a camera, or
     * -403 when no preview size could be applied.
     */
    private void notifyCameraError(int code) {
        if (callbacks == null) {
            LogUtil.w(TAG, "processOnCameraError uvc callback is null");
            return;
        }

        LogUtil.i(TAG, "processOnCameraError: count=" + callbacks.getRegisteredCallbackCount());
        final int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onError(code);
            } catch (Exception e) {
                LogUtil.e(TAG, "failed to call processOnCameraError#onError");
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Called from the recorder's audio init with the shared buffer and the size the recorder
     * reported; the lengths later sent through notifyAudioData refer to data at offset 0 of that
     * buffer.
     */
    private void notifyAudioCreated(SharedMemoryDescriptor descriptor, int bufferSize) {
        LogUtil.i(TAG, "processOnRecordAudioCreated:");
        final int n = audioCallbacks.beginBroadcast();
        LogUtil.i(TAG, "processOnRecordAudioCreated count:" + n);
        for (int i = 0; i < n; i++) {
            try {
                audioCallbacks.getBroadcastItem(i).onAudioDataCreate(descriptor, bufferSize);
            } catch (Exception e) {
                Log.e(TAG, "failed to call processOnRecordAudioCreated ", e);
            }
        }
        audioCallbacks.finishBroadcast();
    }

    /**
     * Called after each audio chunk is written at offset 0 of the shared buffer, so listeners must
     * read it before the next chunk overwrites it. finishBroadcast is in finally, so the broadcast
     * is closed whatever happens in the loop.
     */
    private void notifyAudioData(int length) {
        try {
            final int N = audioCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                audioCallbacks.getBroadcastItem(i).onAudioDataAvailable(length);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to call processOnRecordAudioAvailable ", e);
        } finally {
            audioCallbacks.finishBroadcast();
        }
    }


    /**
     * Used with -10605 when the recorder cannot be prepared or starting fails.
     */
    private void notifyRecordError(int code) {
        if (recordCallbacks == null) {
            LogUtil.w(TAG, "processOnRecordError uvc callback is null");
            return;
        }

        LogUtil.i(TAG, "processOnRecordError: code = " + code);
        final int n = recordCallbacks.beginBroadcast();
        LogUtil.i(TAG, "processOnRecordError count:" + n);
        for (int i = 0; i < n; i++) {
            try {
                recordCallbacks.getBroadcastItem(i).onRecordError(code);
            } catch (Exception e) {
                LogUtil.e(TAG, "failed to call processOnRecordStop#onRecordError code = " + code);
            }
        }
        recordCallbacks.finishBroadcast();
        // Record listeners are dropped after the error, so they hear of one failure and must
        // register again.
        clearRecordCallback();
    }

    /**
     * Called from handleStopRecording once the recorder has been stopped and the audio memory
     * freed.
     */
    private void notifyRecordStopped() {
        if (recordCallbacks == null) {
            LogUtil.w(TAG, "processOnRecordStop uvc callback is null");
            return;
        }

        LogUtil.i(TAG, "processOnRecordStop:");
        final int n = recordCallbacks.beginBroadcast();
        LogUtil.i(TAG, "processOnRecordStop count:" + n);
        for (int i = 0; i < n; i++) {
            try {
                recordCallbacks.getBroadcastItem(i).onRecordStopped();
            } catch (Exception e) {
                LogUtil.e(TAG, "failed to call processOnRecordStop#onDisConnected");
            }
        }
        recordCallbacks.finishBroadcast();
        // Clears the listeners as notifyRecordError does.
        clearRecordCallback();
    }

    /**
     * Called from the recorder status listener when RECORDING follows STARTED; the listener method
     * invoked is onRecordPrepared.
     */
    private void notifyRecordStarted() {
        if (recordCallbacks == null) {
            LogUtil.w(TAG, "processOnRecordStart uvc callback is null");
            return;
        }

        LogUtil.i(TAG, "processOnRecordStart:");
        try {
            final int n = recordCallbacks.beginBroadcast();
            LogUtil.i(TAG, "processOnRecordStart count:" + n);
            for (int i = 0; i < n; i++) {
                try {
                    recordCallbacks.getBroadcastItem(i).onRecordPrepared();
                } catch (Exception e) {
                    LogUtil.e(TAG, "failed to call processOnRecordStart#onRecordPrepared");
                }
            }
            recordCallbacks.finishBroadcast();
        } catch (final Exception e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * Called from the recorder status listener when RECORDING follows RESUMED.
     */
    private void notifyRecordResumed() {
        if (recordCallbacks == null) {
            LogUtil.w(TAG, "processOnRecordResume uvc callback is null");
            return;
        }

        LogUtil.i(TAG, "processOnRecordStop:");
        final int n = recordCallbacks.beginBroadcast();
        LogUtil.i(TAG, "processOnRecordStop count:" + n);
        for (int i = 0; i < n; i++) {
            try {
                recordCallbacks.getBroadcastItem(i).onRecordResume();
            } catch (Exception e) {
                LogUtil.e(TAG, "failed to call processOnRecordResume#onDisConnected");
            }
        }
        recordCallbacks.finishBroadcast();
    }

    /**
     * The recording flag is checked on the caller's thread but set only on the looper after
     * recordClient.start, so two quick calls can both post; the second then returns early in
     * handleStartRecording because recordClient is already set.
     */
    public void startRecording() {
        if (!isRecording()) {
            sendEmptyMessage(MSG_START_RECORDING);
        }
    }

    /**
     * MSG_PREPARE_RECORDING goes to handlePrepareRecording, which pauses the recorder.
     */
    public void pauseRecording() {
        if (isRecording()) {
            sendEmptyMessage(MSG_PREPARE_RECORDING);
        }
    }

    /**
     * MSG_RESTART_RECORDING goes to handleReStartRecording, which resumes a paused recorder.
     */
    public void reStartRecording() {
        if (isRecording()) {
            sendEmptyMessage(MSG_RESTART_RECORDING);
        }
    }

    /**
     * Nothing is posted unless the recording flag is set.
     */
    public void stopRecording() {
        if (isRecording()) {
            sendEmptyMessage(MSG_STOP_RECORDING);
        }
    }

    /**
     * True from just after recordClient.start until handleStopRecording, a STOPPED status from the
     * recorder or a failed start clears it.
     */
    public boolean isRecording() {
        return cameraThread != null && cameraThread.isRecordingActive();
    }

    /**
     * Runs on CameraThread's looper. Each case unpacks what the poster packed: Bundle keys width,
     * height, fps and fov for preview and resize, arg1 and arg2 for picture sizes or pixel format
     * and media type, and obj for a surface, listener or path.
     */
    @Override
    public void handleMessage(final Message msg) {
        final CameraThread thread = cameraThread;
        if (thread == null) {
            LogUtil.i(TAG, "handleMessage thread is null");
            return;
        }
        switch (msg.what) {
            case MSG_OPEN:
                thread.handleOpen();
                // Any other queued MSG_OPEN is dropped after one runs, so several open calls made
                // together open the camera once.
                removeMessages(MSG_OPEN);
                break;
            case MSG_START_PREVIEW:
                final Bundle previewBundle = msg.getData();
                // fov defaults to 0 when the bundle has none.
                thread.handleStartPreview(previewBundle.getInt("width"), previewBundle.getInt("height"), previewBundle.getInt("fps"), previewBundle.getInt("fov", 0), (Surface) msg.obj);
                break;
            case MSG_STOP_PREVIEW:
                thread.handleStopPreview();
                break;
            case MSG_STOP:
                thread.handleClose();
                break;
            case MSG_RELEASE:
                thread.handleRelease();
                break;
            case MSG_RESIZE:
                final Bundle resizeBundle = msg.getData();
                thread.handleResize(resizeBundle.getInt("width"), resizeBundle.getInt("height"), resizeBundle.getInt("fps"), (Surface) msg.obj);
                break;
            case MSG_CAPTURE_PICTURE:
                thread.handleCapturePicture(msg.arg1, msg.arg2, (msg.obj != null) ? (IUVCServicePictureCallback) msg.obj : null);
                break;
            case MSG_TAKE_PICTURE:
                thread.handleFrameToFile(msg.arg1, msg.arg2, (msg.obj != null) ? (String) msg.obj : null);
                break;
            case MSG_PLAY_SOUND:
                thread.handlePlaySound();
                break;
            case MSG_FRAME_CALLBACK:
                // arg1 carries the pixel format; a null listener means unregister that format.
                thread.handleFrameCallback((msg.obj != null) ? (IUVCServiceOnFrameAvailable) msg.obj : null, msg.arg1);
                break;
            case MSG_SET_DISPLAY:
                thread.setRenderSurface((msg.obj != null) ? (Surface) msg.obj : null);
                break;
            case MSG_START_RECORDING:
                thread.handleStartRecording();
                break;
            case MSG_STOP_RECORDING:
                thread.handleStopRecording();
                break;
            case MSG_UPDATE_MEDIA:
                // arg1 is the media type: 0 inserts an image row and 1 a video row, see
                // updateMedia; handleStopRecording posts 1 with the recorder's path.
                thread.handleUpdateMedia((String) msg.obj, msg.arg1);
                break;
            case MSG_PREPARE_RECORDING:
                thread.handlePrepareRecording();
                break;
            case MSG_RESTART_RECORDING:
                thread.handleReStartRecording();
                break;
            case MSG_START_CAF:
                thread.startCaf();
                break;
            default:
                LogUtil.e(TAG, "unsupported message:what=" + msg.what);
        }
    }

    /**
     * The server reacts to none of the renderer's events; it only uses the renderer's surface,
     * surface list, resize, still capture and release.
     */
    private final RenderHolderCallback rendererCallback = new RenderHolderCallback() {
        @Override
        public void onCreate(final Surface surface) {
        }

        @Override
        public void onFrameAvailable() {
        }

        @Override
        public void onDestroy() {
        }
    };

    /**
     * Created in the constructor and nulled by release. Its surface is what the camera draws into,
     * unless a render surface was stored through setPreivewDisplay.
     */
    private RendererHolder renderer;

    /**
     * virtual display for camera output
     */
    private VirtualDisplay renderDisplay;

    /**
     * Message codes handled by handleMessage. MSG_START_CAF is removed from the queue by stop
     * preview, resize, close and setFov, so a pending startCaf cannot run after those changes.
     */
    private static final int MSG_OPEN = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_START_PREVIEW = 2;
    private static final int MSG_STOP_PREVIEW = 3;
    private static final int MSG_PLAY_SOUND = 4;
    private static final int MSG_START_RECORDING = 5;
    private static final int MSG_PREPARE_RECORDING = 6;
    private static final int MSG_STOP_RECORDING = 7;
    private static final int MSG_RESTART_RECORDING = 8;
    private static final int MSG_UPDATE_MEDIA = 9;
    private static final int MSG_RELEASE = 10;
    private static final int MSG_RESIZE = 11;
    private static final int MSG_FRAME_CALLBACK = 12;
    private static final int MSG_CAPTURE_PICTURE = 13;
    private static final int MSG_TAKE_PICTURE = 14;
    private static final int MSG_SET_DISPLAY = 15;
    private static final int MSG_START_CAF = 16;

    /**
     * 相机监听回调
     */
    private RemoteCallbackList<IUVCServiceCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Shared by every server. Used after a takePicture frame to reset the camera's frame callbacks
     * outside onFrame; created by createServer and shut down and nulled when a CameraThread's
     * looper ends.
     */
    static IExecutor executor;

    /**
     * Refused unless preview is running and no recording is active. Only the size is checked
     * against the supported list; fps is taken as given.
     */
    public void resize(int newWidth, int newHeight, int newFps) {
        LogUtil.i(TAG, String.format(Locale.CHINESE, "resize(%d,%d)", newWidth, newHeight));
        if (!isCameraConnected() || isRecording()) {
            return;
        }
        // Each supported entry may repeat a size for several formats; the first exact width and
        // height match is enough.
        List<Size> list = getSupportedPreviewSizeList();

        boolean isExistSize = false;

        for (int i = 0; i < list.size(); i++) {
            Size size = list.get(i);
            if (size.width == newWidth && size.height == newHeight) {
                isExistSize = true;
                break;
            }
        }

        if (isExistSize) {
            width = newWidth;
            height = newHeight;
            fps = newFps;
            if (renderer != null) {
                renderer.resize(width, height);
            }
            // change resolution of the render display
            if (renderDisplay != null) {
                renderDisplay.resize(width, height, 320);
            }
            // The renderer and display are resized at once, while the camera is changed later on
            // the looper. handleResize restarts preview only when the size or fps differ from the
            // live ones, e.g. from 1280x720 at 30 fps to 1920x1080 at 30 fps.
            final Message msg = new Message();
            msg.what = MSG_RESIZE;
            // The renderer surface is passed so handleResize can use it when no render surface was
            // stored.
            msg.obj = renderer.getSurface();
            final Bundle data = new Bundle();
            data.putInt("width", newWidth);
            data.putInt("height", newHeight);
            data.putInt("fps", newFps);
            msg.setData(data);
            sendMessage(msg);
        } else {
            LogUtil.e(TAG, "resize# set preview size not supported width = " + newWidth + " height = " + newHeight);
        }
    }

    /**
     * Only stores the settings and resizes the renderer and display; the camera keeps its current
     * size until the next connect sends them. Ignored while recording, and returns early when
     * there is no camera because the list is then null.
     */
    public void setPreviewSize(int newWidth, int newHeight, int newFps) {
        LogUtil.i(TAG, String.format(Locale.CHINESE, "Preview(%d,%d)", newWidth, newHeight));
        if (!isRecording()) {
            List<Size> list = getSupportedPreviewSizeList();
            if (list == null) {
                LogUtil.w(TAG, "previewSizeList is null");
                return;
            }
            boolean isExistSize = false;

            for (int i = 0; i < list.size(); i++) {
                Size size = list.get(i);
                if (size.width == newWidth && size.height == newHeight) {
                    isExistSize = true;
                    break;
                }
            }

            // An unsupported size leaves width, height and fps unchanged and only logs.
            if (isExistSize) {
                this.width = newWidth;
                this.height = newHeight;
                fps = newFps;

                if (renderer != null) {
                    renderer.resize(newWidth, newHeight);
                }

                // change resolution of the render display
                if (renderDisplay != null) {
                    renderDisplay.resize(width, height, 320);
                }
            } else {
                LogUtil.e(TAG, "setPreviewSize# set preview size not supported width = " + newWidth + " height = " + newHeight);
            }
        }
    }

    /**
     * Same as the three-argument version, but also stores fov for the next connect and shows a
     * short toast when the size is not supported.
     */
    public void setPreviewSize(int newWidth, int newHeight, int newFps, int fov) {
        LogUtil.i(TAG, String.format(Locale.CHINESE, "setPreviewSize (%d,%d,%d,%d)", newWidth, newHeight, newFps, fov));
        if (!isRecording()) {
            List<Size> list = getSupportedPreviewSizeList();
            if (list == null) {
                LogUtil.w(TAG, "previewSizeList is null");
                return;
            }
            boolean isExistSize = false;

            for (int i = 0; i < list.size(); i++) {
                Size size = list.get(i);
                if (size.width == newWidth && size.height == newHeight) {
                    isExistSize = true;
                    break;
                }
            }

            if (isExistSize) {
                this.width = newWidth;
                this.height = newHeight;
                fps = newFps;
                this.fov = fov;

                if (renderer != null) {
                    renderer.resize(newWidth, newHeight);
                }

                // change resolution of the render display
                if (renderDisplay != null) {
                    renderDisplay.resize(width, height, 320);
                }
            } else {
                ToastUtils.showShort(GodApplicationHolder.sContext, "Un-support camera preview size");

                LogUtil.e(TAG, "setPreviewSize# set preview size not supported width = " + newWidth + " height = " + newHeight);
            }
        }
    }


    /**
     * 不支持自动对焦监听，始终返回 false
     */
    public boolean setOnAutoFocusListener(IUVCServicesAutoFocusCallback listener) {
        return false;
    }

    /**
     * When preview is not running, posts MSG_START_PREVIEW with the stored settings and the
     * renderer surface; otherwise it only broadcasts onConnected again. The camera must already be
     * open, or handleStartPreview reports -402.
     */
    public void connect() {
        LogUtil.i(TAG, "connect:");

        if (!cameraThread.isConnected()) {
            final Bundle args = new Bundle();
            args.putInt("width", width);
            args.putInt("height", height);
            args.putInt("fps", fps);
            args.putInt("fov", fov);

            final Message message = obtainMessage();
            message.what = MSG_START_PREVIEW;
            message.obj = renderer.getSurface();
            message.setData(args);
            sendMessage(message);
        } else {
            LogUtil.i(TAG, "already connected, just call callback");
            notifyCameraPreviewStarted();
        }
    }

    /**
     * 设置预览帧回调
     *
     * @param callback    回调类
     * @param pixelFormat 像素格式
     */
    public void setOnFrameCallback(final IUVCServiceOnFrameAvailable callback, final int pixelFormat) {
        // One listener is kept per pixel format: a new one replaces the old, and a null listener
        // unregisters that format.
        sendMessage(obtainMessage(MSG_FRAME_CALLBACK, pixelFormat, 0, callback));
    }

    /**
     * Each direct getter and setter below returns -401 (or null) when there is no camera thread,
     * the same result CameraThread gives without a camera object, and otherwise runs on the
     * caller's thread, not the looper.
     */
    public int getAe() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.getAe();
    }

    public int getAeLock() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.getAeLock();
    }

    public int getAfLock() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.getAfLock();
    }

    public int getAntibanding() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.getAntibanding();
    }

    public CameraAeData getAutoExposure() {
        if (cameraThread == null) {
            return null;
        }
        return cameraThread.getAutoExposureData();
    }

    public CameraCapability getCameraCapability() {
        if (cameraThread == null) {
            return null;
        }
        return cameraThread.getCameraCapability();
    }

    public int getEc() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.getEc();
    }

    public int getEvBias() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.getEvBias();
    }

    public CameraExif getExif() {
        if (cameraThread == null) {
            return null;
        }
        return cameraThread.getExif();
    }

    public RecordParameter getRecordParameter() {
        if (cameraThread == null) {
            return null;
        }
        return cameraThread.getRecordParameter();
    }

    /**
     * -1 when no display was created or after release has freed it.
     */
    public int getRenderDisplayId() {
        return renderDisplay != null && renderDisplay.getDisplay() != null ? renderDisplay.getDisplay().getDisplayId() : -1;
    }

    public CameraRoi getRoi() {
        if (cameraThread == null) {
            return null;
        }
        return cameraThread.getRoi();
    }

    /**
     * The int setters return the camera's result, or 0 when CameraThread skips a value equal to
     * the one it last sent.
     */
    public int setAe(int ae) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setAe(ae);
    }

    public int setAeLock(int aeLock) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setAeLock(aeLock);
    }

    public void setAf() {
        if (cameraThread == null) {
            return;
        }
        cameraThread.setAf();
    }

    public int setAfLock(int afLock) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setAfLock(afLock);
    }

    public int setAntibanding(int antibanding) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setAntibanding(antibanding);
    }

    public int setAutoExposure(CameraAeData aeData) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setAutoExposure(aeData);
    }

    /**
     * Returns -1 instead of -401 without a thread, the same value CameraThread.setCafRoi returns
     * without a camera.
     */
    public int setCafRoi(CameraAfData afData) {
        if (cameraThread == null) {
            return -1;
        }
        return cameraThread.setCafRoi(afData);
    }

    public int setConfigCaf(CameraAfData afData) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setConfigCaf(afData);
    }

    public int setEc(int ec) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setEc(ec);
    }

    public int setEvBias(int evBias) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setEvBias(evBias);
    }

    public int setFov(int fov) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setFov(fov);
    }

    public void setManualAf(int af) {
        if (cameraThread == null) {
            return;
        }
        cameraThread.setManualAf(af);
    }

    public void setMf(int value) {
        if (cameraThread == null) {
            return;
        }
        cameraThread.setMf(value);
    }

    public int setRecordParameter(RecordParameter parameter) {
        if (cameraThread == null) {
            return -401;
        }
        cameraThread.setRecordParameter(parameter);
        // Returns 0 whether or not the parameter was stored, since setRecordParameter may ignore
        // it.
        return 0;
    }

    /**
     * Points the virtual display at a surface, or detaches it with null. Distinct from
     * CameraThread.setRenderSurface, which MSG_SET_DISPLAY reaches and which decides where the
     * camera draws.
     */
    public void setRenderSurface(@Nullable Surface surface) {
        LogUtil.i(TAG, "setRenderSurface: surface=" + surface);
        if (renderDisplay != null) {
            try {
                renderDisplay.setSurface(surface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int setRoi(CameraRoi roi) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.setRoi(roi);
    }

    /**
     * Returns 0 even when no camera exists and the path is dropped. A stored path is used by the
     * next recording and cleared when that recording stops.
     */
    public int setVideoPath(String path) {
        if (cameraThread == null) {
            return -401;
        }
        cameraThread.setVideoPath(path);
        return 0;
    }

    public int startCaf() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.startCaf();
    }

    public void startEis(AssetManager manager, int imuWidth, int imuHeight) {
        if (cameraThread == null) {
            return;
        }
        cameraThread.startEis(manager, imuWidth, imuHeight);
    }

    public int startSaf(CameraAfData afData) {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.startSaf(afData);
    }

    public int stopAf() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.stopAf();
    }

    public int stopCaf() {
        if (cameraThread == null) {
            return -401;
        }
        return cameraThread.stopCaf();
    }

    public void stopEis() {
        if (cameraThread == null) {
            return;
        }
        cameraThread.stopEis();
    }

    /**
     * 相机工作线程
     */
    static final class CameraThread extends Thread {

        /**
         * CameraThread owns the UVC camera and runs the looper this server posts to. server is set
         * in run() under handlerLock and cleared when the looper ends, so every use checks it for
         * null.
         */
        CameraServer server;

        /**
         * Guards frameCallbacks while a listener is added, removed or cleared.
         */
        private final Object callbackLock = new Object();

        private USBMonitor.UsbControlBlock usbControlBlock;

        /**
         * Used for three hand-offs: awaitServer waits for run() to build the server, close waits
         * for handleClose, and run() notifies again when the looper ends.
         */
        private final Object handlerLock = new Object();

        /**
         * volatile because the direct getters and setters read it on caller threads while the
         * looper creates, destroys and nulls it.
         */
        volatile UVCCamera camera;

        private final Context context;

        private int cameraId;

        private int previewWidth;
        private int previewHeight;

        /**
         * Fps last applied by a preview start or resize; handleResize compares against it and
         * recording uses it as the encoder frame rate.
         */
        private int previewFps = 0;

        /**
         * The cached values below are the last ones sent to the camera. The set methods skip the
         * camera when the new value equals the cached int, or when compareTo of the cached object
         * against the new one returns 1; handleClose does not reset them.
         */
        private int afLock;

        private CameraAeData aeConfig;
        private int evBias;
        private int ae;
        private int aeLock;
        private CameraRoi roi;
        private CameraAfData afConfig;
        private int antibanding;

        /**
         * Maps a pixel format to its FrameDispatcher; raw SparseArray, so values are cast back to
         * FrameDispatcher on each read.
         */
        SparseArray frameCallbacks = new SparseArray();

        private boolean cameraOpened = false;

        private boolean previewing = false;

        private boolean recording = false;

        /**
         * Renderer id of the encoder surface while recording; it starts at 0 and is set to -1
         * after removal, which is why removal is done only when it is above 0.
         */
        private int recordSurfaceId;

        private String videoPath;

        /**
         * Previous recorder status. The status listener compares against it to tell a first
         * RECORDING, after STARTED, from one after RESUMED, and stores each new status at the end.
         */
        private RecordController.Status recordStatus;

        /**
         * Static, so it carries across CameraThread instances. Set after handleResize restarts
         * preview, so the next 1920-wide warm-up in handleStartPreview sleeps 300 ms instead of
         * 100 ms; cleared once used.
         */
        private static boolean longDelayNext;

        private RecordParameter recordParameter;

        private FirmwareInfo firmwareInfo;

        private int shutterSoundId;
        private SoundPool soundPool;

        private SharedMemoryController frameMemory;

        /**
         * Shared memory for one takePicture frame; rebuilt when the expected length changes and
         * closed right after the frame is written.
         */
        private SharedMemoryController pictureMemory;

        private Surface renderSurface;

        /**
         * Read from the USB block in the constructor; handleStartPreview picks its path by it,
         * below 112 or not, and by the ids 0x41, 0x71 and 0x81.
         */
        private int productId;

        /**
         * Runs on the creating thread before start(), so the shutter sound is loaded before the
         * looper runs. ctrlBlock must be non-null, since its product id is read here.
         */
        private CameraThread(final Context context, final USBMonitor.UsbControlBlock ctrlBlock, int cameraId) {
            super("CameraThread");
            LogUtil.i("CameraThread", "Constructor:");
            this.context = context;
            this.usbControlBlock = ctrlBlock;
            this.cameraId = cameraId;
            loadShutterSound(context);
            productId = usbControlBlock.getProductId();
        }

        /**
         * Frame callback handed to the camera for one dispatcher: copies each frame out of the
         * native ByteBuffer into a byte array and hands it to the dispatcher, reusing arrays the
         * dispatcher returns through offerFrame. The queue holds at most queueSize spare arrays.
         */
        static class FrameCopyCallback implements IFrameCallback {
            FrameDispatcher dispatcher;

            boolean stoppedFlag = false;

            ArrayBlockingQueue frameQueue;

            FrameCopyCallback(FrameDispatcher dispatcher, int queueSize) {
                this.dispatcher = dispatcher;
                this.frameQueue = new ArrayBlockingQueue(queueSize);
            }

            /**
             * After stop, onFrame drops every frame and the spare arrays are discarded.
             */
            synchronized void stop() {
                stoppedFlag = true;
                frameQueue.clear();
            }

            /**
             * Returns a used array for reuse; offer drops it when the queue is already full.
             */
            synchronized void offerFrame(byte[] frameBuf) {
                frameQueue.offer(frameBuf);
            }

            @Override
            protected void finalize() throws Throwable {
                frameQueue.clear();
                dispatcher = null;
                super.finalize();
            }

            /**
             * A spare array is reused only when its length equals the frame size. For example,
             * after a change from 1280x720 to 1920x1080 at 3/2 bytes per pixel, spares of 1382400
             * bytes are not reused for 3110400-byte frames and new arrays are allocated.
             */
            @Override
            public synchronized void onFrame(ByteBuffer byteBuffer) {
                if (stoppedFlag) {
                    return;
                }

                try {
                    final int size = byteBuffer.remaining();
                    byte[] buf = (byte[]) frameQueue.poll();
                    if (buf == null || buf.length != size) {
                        buf = new byte[size];
                    }
                    byteBuffer.get(buf);
                    dispatcher.enqueueFrame(buf);
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                }
            }
        }

        /**
         * Per-listener pipeline on its own HandlerThread at video priority: frames from the copier
         * are written to shared memory on that thread, the array goes back to the copier, and the
         * listener is told the length.
         */
        static class FrameDispatcher {
            boolean active = false;

            /**
             * Numbers the dispatcher threads so each has a distinct name.
             */
            static final AtomicInteger threadCounter = new AtomicInteger(1);
            private Handler handler;

            SharedMemoryController memory;

            IUVCServiceOnFrameAvailable callback;

            int pixelFormat;

            private FrameCopyCallback frameCopier;

            /**
             * The HandlerThread is started here and only stopped by release's quitSafely.
             */
            FrameDispatcher() {
                final HandlerThread thread = new HandlerThread("UVCFrameDispatcher-" + threadCounter.getAndIncrement(), Process.THREAD_PRIORITY_VIDEO);
                thread.start();
                handler = new Handler(thread.getLooper());
                this.active = true;
            }

            /**
             * 释放资源
             */
            synchronized void release() {
                // Cleanup is posted to the dispatcher thread and runs there. active turns false at
                // once, so frame runnables that run before the cleanup return early, and
                // removeCallbacksAndMessages drops the ones still waiting before the looper quits
                // and the memory is closed.
                this.active = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (frameCopier != null) {
                            frameCopier.stop();
                        }
                        handler.removeCallbacksAndMessages(null);
                        handler.getLooper().quitSafely();
                        // release here
                        if (memory != null) {
                            memory.close();
                        }
                        callback = null;
                    }
                });
            }

            /**
             * Builds a new copier on each call; pixel format 10 gets 30 spare arrays, all other
             * formats 2.
             */
            void setCallback(IUVCServiceOnFrameAvailable callback, int pixelFormat) {
                this.pixelFormat = pixelFormat;
                this.callback = callback;
                this.frameCopier = new FrameCopyCallback(this, pixelFormat == 10 ? 30 : 2);
            }

            void setMemory(SharedMemoryController memory, int bufferSize) {
                this.memory = memory;
            }

            /**
             * Synchronized with release, so a frame is either posted while active is true or
             * dropped.
             */
            synchronized void enqueueFrame(final byte[] frameData) {
                if (!active) {
                    return;
                }
                // Each frame is handled 10 ms after it is posted, and every frame is written at
                // offset 0, so it overwrites the previous one.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!active) {
                            return;
                        }

                        boolean success = false;
                        try {
                            if (memory != null) {
                                memory.write(frameData, 0, 0, frameData.length);
                                success = true;
                            }
                        } catch (IOException e) {
                            // ignore
                        } catch (Exception e) {
                            LogUtil.e(TAG, e);
                        } finally {
                            // The array goes back to the copier in finally, even when the write
                            // fails, so it can be reused for the next frame of equal size.
                            if (frameCopier != null) {
                                frameCopier.offerFrame(frameData);
                            }
                        }
                        // Listeners hear only of frames that reached shared memory, and not after
                        // release has started. The offset passed is always 0.
                        if (success && active) {
                            // Listeners hear only of frames that reached shared memory while the
                            // dispatcher is still active.
                            try {
                                if (callback != null) {
                                    callback.onFrameAvailable(0, frameData.length);
                                }
                            } catch (RemoteException e) {
                                // ignore
                            }
                        }
                    }
                }, 10);
            }

            /**
             * Synchronized so a caller sees the copier that setCallback most recently stored.
             */
            synchronized FrameCopyCallback getFrameCopier() {
                return frameCopier;
            }
        }

        /**
         * 等待 CameraServer 创建完成
         *
         * @return 创建的 CameraServer，超时则可能为 null
         */
        private CameraServer awaitServer() {
            LogUtil.i("CameraThread", "getHandler:");
            synchronized (handlerLock) {
                // Checks server first so a thread that already built it returns at once; otherwise
                // waits once, for up to 3000 ms, for run()'s notifyAll.
                if (server == null) {
                    try {
                        handlerLock.wait(3000);
                    } catch (final InterruptedException e) {
                        LogUtil.e("CameraThread", e);
                    }
                }
            }
            return server;
        }

        /**
         * Looper.prepare must come before the CameraServer constructor so the Handler binds to
         * this thread. loop() returns after handleRelease quits the looper; then the server is
         * cleared and the shared executor shut down and nulled, so the next createServer creates a
         * fresh one.
         */
        @Override
        public void run() {
            LogUtil.i("CameraThread", "run:");
            Looper.prepare();
            synchronized (handlerLock) {
                server = new CameraServer(this);
                handlerLock.notifyAll();
            }
            Looper.loop();
            synchronized (handlerLock) {
                server = null;
                new ThreadExecutor.Exposed(executor).shutdown();
                executor = null;
                handlerLock.notifyAll();
            }
            LogUtil.i("CameraThread", "run:finished");
        }

        /**
         * An already open camera is closed first, so every open starts from a fresh UVCCamera. A
         * non-zero open result goes to listeners as the error code and leaves cameraOpened false.
         */
        private void handleOpen() {
            LogUtil.i("CameraThread", "handleOpen:");
            if (cameraOpened) {
                handleClose();
            }
            camera = new UVCCamera();
            // 相机打开状态
            final int result = camera.open(cameraId);
            if (result != 0) {
                // 相机错误状态回调
                if (server != null) {
                    server.notifyCameraError(result);
                }
                return;
            }

            // 相机有效状态
            cameraOpened = true;

            // 获取支持的Size
            LogUtil.d(TAG, "supportedSize:" + camera.getSupportedSize());

            // 通知把Camera有效状态回调出去
            if (server != null) {
                server.notifyCameraOpened();
            }
        }

        /**
         * Needs a camera and an initialized command proxy for this cameraId, from which the
         * firmware info is read; without the proxy it returns without notifying anyone. The path
         * then splits on productId: below 112 the setPreviewSize form depends on the product id
         * and the firmware project name, while 112 and above always pass 3 and a field of view.
         */
        private void handleStartPreview(final int width, final int height, final int fps, final int fov, final Surface surface) {
            LogUtil.d("CameraThread", "handleStartPreview:" + "pid" + productId);
            if (camera == null) {
                if (server != null) {
                    server.notifyCameraError(-402);
                }
                return;
            }

            CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(cameraId);
            if (commandProxy == null || !commandProxy.isInit()) {
                LogUtil.e("Not init commandProxy");
                return;
            }

            firmwareInfo = commandProxy.syncFirmwareInfo();

            camera.setFirmwareVersion(firmwareInfo.projectName, firmwareInfo.version);

            if (productId < 112) {
                try {
                    LogUtil.i(TAG, String.format("preview %dx%d@%dFps", width, height, fps));
                    // Product ids 0x71 and 0x81 use the five-argument setPreviewSize with the
                    // requested fov; the other ids below 112 go by the firmware project name.
                    if (productId != 0x71 && productId != 0x81) {
                        // A project name containing any of the three listed substrings uses 3 as
                        // the third argument; all other names use 0, with the warm-up below for
                        // product 0x41.
                        if (StringUtil.isNotEmpty(firmwareInfo.projectName)
                                && (firmwareInfo.projectName.contains("G26X") || firmwareInfo.projectName.contains("G30") || firmwareInfo.projectName.contains("G40"))) {
                            camera.setPreviewSize(width, height, 3, fps);
                        } else {
                            // The warm-up applies only to product 0x41 whose CPU name contains an
                            // entry of supportedCpus, compared case-insensitively.
                            boolean supportFlag = (productId == 0x41);
                            if (supportFlag) {
                                // 画面滞留问题的特殊处理：先以 720p 预览并短暂等待，再设置最终预览分辨率

                                String cpuName = camera.getDeviceCpuName();
                                supportFlag = false;
                                for (String cpu : supportedCpus) {
                                    if (cpuName.toLowerCase().contains(cpu.toLowerCase())) {
                                        supportFlag = true;
                                        break;
                                    }
                                }

                                // For example, a 1920x1080 request on such a device first previews
                                // 1280x720 at 30 fps with an empty format 7 frame callback for 100
                                // ms (300 ms after a resize), stops, and then sets 1920x1080.
                                if (supportFlag && width == 1920) {
                                    camera.setPreviewSize(1280, 720, 0, 30);
                                    camera.setFrameCallback(new IFrameCallback() {
                                        @Override
                                        public void onFrame(ByteBuffer byteBuffer) {

                                        }
                                    }, 7);
                                    camera.startPreview();
                                    try {
                                        Thread.sleep(longDelayNext ? 300 : 100);
                                        longDelayNext = false;
                                    } catch (InterruptedException e) {
                                    } finally {
                                        camera.stopPreview();
                                    }
                                }
                            }
                            // The shared static previewSize is updated only when it already
                            // exists.
                            camera.setPreviewSize(width, height, 0, fps);
                            if (previewSize != null) {
                                previewSize.width = width;
                                previewSize.height = height;
                            }
                        }
                    } else {
                        camera.setPreviewSize(width, height, 3, fps, fov);
                    }
                } catch (final IllegalArgumentException e) {
                    // 稍等后重试
                    try {
                        // A rejected size is retried once after 100 ms with 0 as the third
                        // argument; a second failure reports -403 and returns before preview
                        // starts.
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e1) {
                        }
                        camera.setPreviewSize(width, height, 0, fps);
                    } catch (final Exception e2) {
                        if (server != null) {
                            server.notifyCameraError(-403);
                        }
                        return;
                    }
                }
                // Stored only after a size was accepted; handleFrameCallback sizes its buffers and
                // recording sizes its encoder from these values.
                this.previewWidth = width;
                this.previewHeight = height;
                previewFps = fps;
                // A surface stored through setPreivewDisplay takes the place of the renderer
                // surface passed in.
                if (this.renderSurface != null) {
                    camera.setPreviewDisplay(renderSurface);
                } else {
                    camera.setPreviewDisplay(surface);
                }
            } else {
                // A requested fov of 0 means the default 5.
                int fovCam = 5;

                if (fov != 0) {
                    fovCam = fov;
                }
                try {
                    camera.setPreviewSize(width, height, 3, fps, fovCam);
                    previewWidth = width;
                    previewHeight = height;
                    previewFps = fps;
                } catch (final IllegalArgumentException e) {
                    // 稍等后重试
                    try {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e1) {
                        }
                        camera.setPreviewSize(width, height, 3, fps, fovCam);
                        previewWidth = width;
                        previewHeight = height;
                        previewFps = fps;
                    } catch (final IllegalArgumentException e2) {
                        LogUtil.w(TAG, e2);
                        if (server != null) {
                            server.notifyCameraError(-403);
                        }
                        return;
                    }
                }

                if (this.renderSurface != null) {
                    camera.setPreviewDisplay(renderSurface);
                } else {
                    camera.setPreviewDisplay(surface);
                }
            }

            // previewing is set only after startPreview, so isCameraConnected turns true at the
            // same moment listeners get onConnected.
            camera.startPreview();
            previewing = true;
            if (server != null) {
                server.notifyCameraPreviewStarted();
            }
        }

        /**
         * Compares against the camera's live size and the stored fps; nothing happens when all
         * three match. Otherwise preview stops, the new size is tried, then the old size with the
         * new fps; if both fail the camera is destroyed, the flags cleared and -403 reported.
         */
        private void handleResize(final int width, final int height, final int fps, final Surface surface) {
            LogUtil.w(TAG, "do resize");
            if (camera != null) {
                final com.selvovel.glass3.library.camera.entity.Size sz = camera.getPreviewSize();
                if (sz != null) {
                    // For example, a live 1280x720 with stored fps 30 and a request of 1280x720 at
                    // 15 fps still counts as a resize because the fps differs.
                    final boolean resize = (width != sz.width) || (height != sz.height) || (fps != previewFps);
                    if (resize) {
                        if (server != null) {
                            server.removeMessages(MSG_START_CAF);
                        }
                        camera.stopPreview();
                        try {
                            camera.setPreviewSize(width, height, fps);
                        } catch (final IllegalArgumentException e) {
                            try {
                                // The fallback keeps the old size but takes the new fps; the new
                                // width and height are still stored below.
                                camera.setPreviewSize(sz.width, sz.height, fps);
                            } catch (final IllegalArgumentException e1) {
                                LogUtil.e(TAG, e1);
                                camera.destroy();
                                camera = null;
                                previewing = false;
                                cameraOpened = false;
                            }
                        }
                        if (camera == null) {
                            // 相机错误状态回调
                            if (server != null) {
                                server.notifyCameraError(-403);
                            }
                            return;
                        }
                        previewWidth = width;
                        previewHeight = height;
                        previewFps = fps;
                        if (renderSurface != null) {
                            camera.setPreviewDisplay(renderSurface);
                        } else {
                            camera.setPreviewDisplay(surface);
                        }
                        camera.startPreview();
                        // Makes the next 1920-wide warm-up in handleStartPreview use the longer
                        // 300 ms sleep.
                        longDelayNext = true;
                    }
                }
            }
        }

        /**
         * Unhooks each dispatcher's format from the camera and releases the dispatcher even if
         * unhooking throws. The camera must be non-null whenever a dispatcher exists; called from
         * handleStopPreview.
         */
        private void clearFrameCallbacks() {
            synchronized (callbackLock) {
                for (int i = 0, n = frameCallbacks.size(); i < n; i++) {
                    final FrameDispatcher dispatcher = (FrameDispatcher) frameCallbacks.valueAt(i);
                    if (dispatcher != null) {
                        try {
                            LogUtil.i(TAG, "注销 callback pixelFormat = " + dispatcher.pixelFormat);
                            camera.setFrameCallback(null, dispatcher.pixelFormat);
                        } finally {
                            dispatcher.release();
                        }
                    }
                }
                frameCallbacks.clear();
            }
        }

        /**
         * Registers a one-shot pixel format 5 callback that takes over that format from any
         * dispatcher: the first frame is written to shared memory, the listener is told,
         * captureInProgress is cleared and the memory closed. The executor then resets the NV21
         * callback and re-attaches every dispatcher's copier.
         */
        private void handleCapturePicture(int width, int height, final IUVCServicePictureCallback callback) {
            if (camera != null && callback != null && callback.asBinder().isBinderAlive()) {
                // For example, 1280x720 gives 1280 * 720 * 3 / 2 = 1382400 bytes; existing memory
                // of another length is replaced.
                final int bufferSize = width * height * 3 / 2;
                if (pictureMemory != null && pictureMemory.getSharedMemoryFileLength() != bufferSize) {
                    pictureMemory.close();
                    pictureMemory = null;
                }
                if (pictureMemory == null) {
                    pictureMemory = new SharedMemoryController(context, "camera_capture", bufferSize);
                }
                int pixelFormat = 5;
                try {
                    // The listener gets the descriptor, size and dimensions before the frame
                    // callback is set, so it can map the memory before onFrameAvailable arrives.
                    callback.onFrameCreated(pictureMemory.getSharedMemoryDescriptor(), bufferSize, width, height);
                    camera.setFrameCallback(new IFrameCallback() {

                        // Frames that arrive after the first, before the executor resets the
                        // callback, are ignored.
                        boolean frameReceived = false;

                        @Override
                        public void onFrame(ByteBuffer byteBuffer) {
                            if (!frameReceived) {
                                frameReceived = true;
                                try {
                                    final byte[] buf = new byte[byteBuffer.remaining()];
                                    byteBuffer.get(buf);
                                    pictureMemory.write(buf, 0, 0, buf.length);
                                    if (callback.asBinder().isBinderAlive()) {
                                        callback.onFrameAvailable();
                                    }
                                } catch (final Exception e) {
                                    LogUtil.e(TAG, "", e);
                                } finally {
                                    if (server != null) {
                                        server.captureInProgress = false;
                                    }
                                    if (pictureMemory != null) {
                                        pictureMemory.close();
                                        pictureMemory = null;
                                    }
                                }

                                // The reset runs on the executor, outside onFrame. Re-attaching
                                // each dispatcher's copier restores the listeners whose format the
                                // one-shot callback replaced.
                                executor.execute("ResetFrameCallback", new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            camera.setFrameCallback(null, IUVCCameraService.PIXEL_FORMAT_NV21);
                                        } catch (Exception e) {

                                        }

                                        for (int i = 0, n = frameCallbacks.size(); i < n; i++) {
                                            final FrameDispatcher dispatcher = (FrameDispatcher) frameCallbacks.valueAt(i);
                                            if (dispatcher != null) {
                                                try {
                                                    camera.setFrameCallback(dispatcher.getFrameCopier(), dispatcher.pixelFormat);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }, pixelFormat);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    LogUtil.e(TAG, "", e);
                }
            }
        }

        /**
         * 写帧数据到文件
         *
         * @param imagePath 图片路径
         */
        private void handleFrameToFile(final int width, final int height, final String imagePath) {
            // Does nothing without a camera or a path; the parent directory is created before the
            // callback is set.
            if (camera == null || TextUtils.isEmpty(imagePath)) {
                return;
            }
            try {
                final File file = new File(imagePath);
                FileUtil.createDirectory(file.getParentFile());
                int pixelFormat = 5;
                // TakePictureCallback receives this thread, the requested size, the file and its
                // path, and is registered on pixel format 5.
                camera.setFrameCallback(new TakePictureCallback(this, width, height, file, imagePath), pixelFormat);
            } catch (final Exception e) {
                LogUtil.e(TAG, "", e);
            }
        }

        /**
         * A null listener releases and removes the dispatcher for that format and unhooks it from
         * the camera. A non-null listener is taken only while a camera exists, and first replaces
         * any dispatcher already on the format.
         */
        private void handleFrameCallback(final IUVCServiceOnFrameAvailable callback, final int pixelFormat) {
            if (callback == null) { // unregister callback
                synchronized (callbackLock) {
                    try {
                        final FrameDispatcher dispatcher = (FrameDispatcher) frameCallbacks.get(pixelFormat);
                        if (dispatcher != null) {
                            dispatcher.release();
                        }
                    } finally {
                        frameCallbacks.remove(pixelFormat);
                    }

                    try {
                        if (camera != null) {
                            camera.setFrameCallback(null, pixelFormat); // 该pixelFormat帧回调停止
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e);
                    }
                }
            } else if (camera != null) {
                synchronized (callbackLock) {
                    {
                        // The old dispatcher is unhooked and released before the new one is built,
                        // so at most one dispatcher feeds each format.
                        final FrameDispatcher dispatcher = (FrameDispatcher) frameCallbacks.get(pixelFormat);
                        if (dispatcher != null) {
                            camera.setFrameCallback(null, dispatcher.pixelFormat); // 该pixelFormat帧回调停止
                            dispatcher.release();
                        }
                    }

                    // 按像素格式计算帧缓冲大小
                    int bufferSize = 0;
                    // Buffer size by format: 5, 6 and 7 use width * height * 3 / 2, 8 uses * 2, 9
                    // uses * 4, and 10 a fixed 1048576 bytes. For example, 1280x720 in format 8
                    // gives 1843200 bytes.
                    switch (pixelFormat) {
                        case 5:
                        case 6:
                        case 7:
                            bufferSize = previewWidth * previewHeight * 3 / 2;
                            break;
                        case 8:
                            bufferSize = previewWidth * previewHeight * 2;
                            break;
                        case 9:
                            bufferSize = previewWidth * previewHeight * 4;
                            break;
                        case 10:
                            bufferSize = 1024 * 1024;
                            break;
                    }

                    // Any format outside 5 to 10 gives 0 and is refused; a dispatcher previously
                    // on that format has already been released.
                    if (bufferSize == 0) {
                        LogUtil.e(TAG, pixelFormat + " pixel format not supported ");
                        return;
                    }
                    boolean success = false;
                    // The shared memory name includes the format, so each format has its own
                    // region.
                    final FrameDispatcher dispatcher = new FrameDispatcher();
                    final SharedMemoryController memoryController = new SharedMemoryController(context, "camera_frame-" + pixelFormat, bufferSize);
                    try {
                        dispatcher.setCallback(callback, pixelFormat);
                        dispatcher.setMemory(memoryController, bufferSize);
                        camera.setFrameCallback(dispatcher.getFrameCopier(), pixelFormat);
                        success = true;
                    } catch (Exception e) {
                        LogUtil.e(TAG, "An exception had occur whiling call setFrameCallback");
                    } finally {
                        // The listener is sent the descriptor only after the camera accepted the
                        // copier, and the dispatcher is stored only if that remote call succeeds;
                        // otherwise it is released.
                        if (success) {
                            try {
                                dispatcher.callback.onFrameCreated(dispatcher.memory.getSharedMemoryDescriptor(), bufferSize);
                                frameCallbacks.put(pixelFormat, dispatcher);
                            } catch (RemoteException e) {
                                dispatcher.release();
                                frameCallbacks.remove(pixelFormat);
                                LogUtil.e(TAG, e);
                            }
                        } else {
                            dispatcher.release();
                        }
                    }
                }
            }
        }

        /**
         * Closes and forgets the USB block. The looper quits only when not recording, which lets
         * run() finish; while recording, the thread keeps handling messages.
         */
        private void handleRelease() {
            LogUtil.i("CameraThread", "handleRelease");
            if (usbControlBlock != null) {
                usbControlBlock.close();
                usbControlBlock = null;
            }
            if (!recording) {
                Looper.myLooper().quit();
            }
            LogUtil.i("CameraThread", "handleRelease:finish");
        }


        /**
         * Stops recording first, ignoring any failure, then under handlerLock destroys the camera,
         * frees the frame and picture memory and clears the flags. notifyAll wakes the thread
         * waiting in close.
         */
        private void handleClose() {
            LogUtil.i("CameraThread", "handleClose:");
            try {
                handleStopRecording();
            } catch (Exception e) {
            }
            synchronized (handlerLock) {
                if (server != null) {
                    server.captureInProgress = false;
                    server.removeMessages(MSG_START_CAF);
                }
                boolean closed = false;
                if (camera != null) {
                    camera.destroy();
                    camera = null;
                    renderSurface = null;
                    closed = true;
                }
                if (frameMemory != null) {
                    frameMemory.close();
                    frameMemory = null;
                }
                if (pictureMemory != null) {
                    pictureMemory.close();
                    pictureMemory = null;
                }
                previewing = false;
                cameraOpened = false;
                // onClosed is sent only when a camera object was actually destroyed here.
                if (server != null && closed) {
                    server.notifyCameraClosed();
                }
                handlerLock.notifyAll();
            }
            LogUtil.i("CameraThread", "handleClose:finished");

        }

        /**
         * Needs a camera and no existing recorder. The encoder takes the live preview size and
         * fps, and the recorder's encoder surface is added to the renderer so it receives the
         * preview frames.
         */
        private void handleStartRecording() {
            LogUtil.i("CameraThread", "handleStartRecording:");
            if (camera == null || recordClient != null) {
                return;
            }

            // getRecordParameter builds defaults from the preview values when none were set.
            recordParameter = getRecordParameter();

            try {
                recordClient = new MP4RecordClient();
                LogUtil.i(TAG, "RecordParameter:" + recordParameter.toString());

                // 设置StreamParam
                StreamParam streamParam = new StreamParam();
                streamParam.mEnCodeType = StreamParam.EnCodeType.SURFACE;
                streamParam.mAudioChannel = recordParameter.getAudioChannel();
                streamParam.samplingRate = recordParameter.getAudioSampleRate();
                streamParam.width = previewWidth;
                streamParam.height = previewHeight;
                streamParam.frameRate = previewFps;
                streamParam.videoBitRate = recordParameter.getVideoBitRate();

                // A bit rate of 0 or below falls back to width * height, e.g. 1280 * 720 = 921600;
                // if the preview size is still 0, 1024000 is used.
                if (streamParam.videoBitRate <= 0) {
                    streamParam.videoBitRate = streamParam.width * streamParam.height;
                }
                if (streamParam.videoBitRate == 0) {
                    streamParam.videoBitRate = 1024000;
                }

                // A failed prepare reports -10605 and forgets the recorder, so the next start can
                // try again.
                if (!recordClient.prepare(streamParam)) {
                    // 录像错误状态回调
                    if (server != null) {
                        server.notifyRecordError(-10605);
                    }
                    LogUtil.e(TAG, "Can't prepare recording audio&video parameter!!!");
                    recordClient = null;
                    return;
                }
                // Starting from STOPPED, the status listener can tell the first RECORDING apart by
                // the preceding STARTED.
                recordStatus = RecordController.Status.STOPPED;

                // With no path set, the file goes to Movies/SelvoVel/<currentTimeMillis>.mp4. On
                // Android 10 and later the path is fixed under /storage/emulated/0, and missing
                // parent directories are created.
                if (TextUtils.isEmpty(videoPath)) {
                    // 保存路径
                    videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) +
                            File.separator + "SelvoVel" + File.separator + System.currentTimeMillis() + ".mp4";
                    if (BuildCheck.isAndroidQ()) {
                        videoPath = "/storage/emulated/0/Movies/LLVision/" + System.currentTimeMillis() + ".mp4"; //Android10+
                    }
                    final File dstFile = new File(videoPath);
                    if (!dstFile.getParentFile().exists()) {
                        dstFile.getParentFile().mkdirs();
                    }
                }
                // The audio callback is attached only when the recording flag is not already set.
                if (!recording) {
                    recordClient.setAudioCallback(new MP4RecordClient.AudioCallback() {
                        @Override
                        public void init(int size) {
                            // The buffer is created on the first init only, at the size that call
                            // reports; later init calls reuse it and announce its descriptor
                            // again.
                            if (audioSharedMemory == null) {
                                audioSharedMemory = new SharedMemoryController(context, "camera_frame_audio", size);
                                audioSharedMemoryDescriptor = audioSharedMemory.getSharedMemoryDescriptor();
                            }
                            server.notifyAudioCreated(audioSharedMemoryDescriptor, size);
                        }

                        @Override
                        public void onData(byte[] data, int length) {
                            if (audioSharedMemory != null) {
                                try {
                                    // Each chunk overwrites offset 0, and listeners are then told
                                    // its length.
                                    audioSharedMemory.write(data, 0, 0, length);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                server.notifyAudioData(length);
                            }
                        }
                    });
                }

                // The status listener keeps the recorder and listeners in step: RECORDING after
                // STARTED means started and after RESUMED means resumed, PAUSED means paused, and
                // STOPPED clears the flag, encoder surface, recorder and path just as
                // handleStopRecording does.
                recordClient.start(videoPath, new RecordController.Listener() {
                    @Override
                    public void onStatusChange(RecordController.Status status) {
                        LogUtil.i(TAG, "Record type:" + status.name());
                        if (status == RecordController.Status.RECORDING) {
                            if (server != null) {
                                if (recordStatus == RecordController.Status.STARTED) {
                                    server.notifyRecordStarted();
                                } else if (recordStatus == RecordController.Status.RESUMED) {
                                    if (server != null) {
                                        server.notifyRecordResumed();
                                    }
                                }
                            }
                        } else if (status == RecordController.Status.PAUSED) {
                            if (server != null) {
                                server.notifyRecordPaused();
                            }
                        } else if (status == RecordController.Status.STOPPED) {
                            recording = false;
                            if (recordSurfaceId > 0) {
                                try {
                                    if (server != null) {
                                        server.renderer.removeSurface(recordSurfaceId);
                                    }
                                } catch (Exception e) {
                                    LogUtil.w(TAG, e);
                                }
                            }

                            recordSurfaceId = -1;
                            recordClient = null;
                            videoPath = null;
                        }

                        recordStatus = status;
                    }
                });

                LogUtil.i(TAG, "onPrepared:encoder");

                // Set only after start has returned, so isRecording stays false while the recorder
                // is being set up.
                recording = true;

                // 增加编码Surface录像
                final Surface encoderSurface = recordClient.getEncodeSurface();

                // The id mixes this thread's and the surface's hash codes and is kept so the same
                // surface can be removed on stop.
                recordSurfaceId = Math.abs(hashCode() + encoderSurface.hashCode());
                if (server != null) {
                    server.renderer.addSurface(recordSurfaceId, encoderSurface, true);
                }
            } catch (Exception e) {
                // Any failure during setup stops a created recorder, removes the encoder surface,
                // resets the state and reports -10605.
                LogUtil.e(TAG, "", e);

                if (recordClient != null) {
                    recordClient.stop();
                }
                recording = false;
                if (recordSurfaceId > 0) {
                    try {
                        if (server != null) {
                            server.renderer.removeSurface(recordSurfaceId);
                        }
                    } catch (Exception e1) {
                        LogUtil.w(TAG, e1);
                    }
                }

                recordSurfaceId = -1;
                recordClient = null;
                videoPath = null;

                // 录像错误状态回调
                if (server != null) {
                    server.notifyRecordError(-10605);
                }
            }
        }

        /**
         * 更新媒体库
         */
        final void handleUpdateMedia(final String path, int type) {
            // Posted 100 ms after a recording stops. Without a context nothing is written to
            // MediaStore and the camera is released instead.
            LogUtil.i("CameraThread", "handleUpdateMedia:path=" + path);
            Context context = this.context;
            if (context != null) {
                updateMedia(context, path, type);
            } else {
                LogUtil.w(TAG, "MainActivity already destroyed");
                // give up to write MediaStore then release this camera
                handleRelease();
            }
        }

        private void updateMedia(Context context, String path, int type) {
            // Type 0 inserts an image with the current preview size, type 1 a video; any other
            // type does nothing.
            if (type == 0) {
                insertImageMedia(context, path, this.previewWidth, this.previewHeight);
            } else if (type == 1) {
                insertVideoMedia(context, path);
            }
        }

        /**
         * 插入视频到媒体库
         */
        private void insertVideoMedia(Context context, String path) {
            // Inserts only a MediaStore row; unlike the image path, no scan broadcast follows. The
            // file size is read at insert time.
            File saveFile = new File(path);
            ContentResolver contentResolver = context.getContentResolver();
            long currentTimeMillis = System.currentTimeMillis();
            ContentValues buildImageValues = buildVideoValues(saveFile, currentTimeMillis);
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buildImageValues);
        }

        /**
         * 插入图片到媒体库并发送媒体库更新广播
         */
        private void insertImageMedia(Context context, String path, int width, int height) {
            // Inserts a MediaStore row and then broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the
            // file.
            File saveFile = new File(path);
            ContentResolver contentResolver = context.getContentResolver();
            long currentTimeMillis = System.currentTimeMillis();
            ContentValues buildImageValues = buildImageValues(saveFile, currentTimeMillis, width, height);
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buildImageValues);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(saveFile));
            context.sendBroadcast(intent);
        }

        /**
         * A null surface is ignored, so the stored one remains until handleStopPreview or
         * handleClose clears it.
         */
        private void setRenderSurface(Surface surface) {
            if (surface != null) {
                this.renderSurface = surface;
            }
        }

        /**
         * Also called directly on the caller's thread by disconnect. previewing is read before
         * anything is cleared, so listeners hear onDisconnected only if preview was running;
         * audio, frame and picture memory and the render surface are freed.
         */
        private void handleStopPreview() {
            LogUtil.i("CameraThread", "handleStopPreview:");
            if (server != null) {
                server.captureInProgress = false;
                server.removeMessages(MSG_START_CAF);
            }
            final boolean cameraConnected = previewing;
            clearFrameCallbacks();
            if (camera != null) {
                camera.stopPreview();
            }
            if (audioSharedMemory != null) {
                audioSharedMemory.close();
                audioSharedMemory = null;
            }
            if (frameMemory != null) {
                frameMemory.close();
                frameMemory = null;
            }
            if (pictureMemory != null) {
                pictureMemory.close();
                pictureMemory = null;
            }
            audioSharedMemoryDescriptor = null;
            renderSurface = null;
            previewing = false;

            if (server != null && cameraConnected) {
                server.notifyCameraPreviewStopped();
            }

            LogUtil.i("CameraThread", "handleStopPreview: finish");
        }

        /**
         * Does nothing when no recorder exists; the resulting RECORDING status leads to
         * onRecordResume.
         */
        private void handleReStartRecording() {
            LogUtil.i("CameraThread", "handleReStartRecording");
            if (recordClient != null) {
                recordClient.resumeRecord();
            }
        }

        /**
         * Does nothing when no recorder exists; the resulting PAUSED status leads to
         * onRecordPaused.
         */
        private void handlePrepareRecording() {
            LogUtil.i("CameraThread", "handlePrepareRecording");
            if (recordClient != null) {
                recordClient.pauseRecord();
            }
        }


        /**
         * Order: the encoder surface is removed from the renderer, the MediaStore update is queued
         * 100 ms later with the recorder's path, then the recorder is stopped. A failure in these
         * steps is logged and the cleanup still runs; listeners then get onRecordStopped and are
         * cleared.
         */
        private void handleStopRecording() {
            LogUtil.i("CameraThread", "handleStopRecording");
            if (recordClient != null) {
                recording = false;

                try {
                    if (recordSurfaceId > 0) {
                        try {
                            if (server != null) {
                                server.renderer.removeSurface(recordSurfaceId);
                            }
                        } catch (Exception e) {
                            LogUtil.w(TAG, e);
                        }
                    }

                    recordSurfaceId = -1;

                    // The path is read before stop, while the recorder still holds it.
                    final String path = recordClient.getVideoPath();
                    if (server != null && !TextUtils.isEmpty(path)) {
                        server.sendMessageDelayed(server.obtainMessage(MSG_UPDATE_MEDIA, 1, 0, path), 100);
                    }

                    recordClient.stop();
                } catch (Exception e) {
                    LogUtil.e(TAG, "onPrepared:", e);
                }

                // The audio buffer is freed here so the next recording's init creates a new one.
                if (audioSharedMemory != null) {
                    audioSharedMemory.close();
                    audioSharedMemory = null;
                }
                audioSharedMemoryDescriptor = null;
                videoPath = null;
                recordClient = null;

                LogUtil.i("CameraThread", "onStopped:encoder");
                // 录像状态回调
                if (server != null) {
                    server.notifyRecordStopped();
                }
            }
        }

        private void handlePlaySound() {
            LogUtil.i("CameraThread", "handlePlaySound:");
            // Left and right volume 0.2, priority 0, no loop, normal rate. If the sample is still
            // loading, SoundPool plays nothing.
            soundPool.play(shutterSoundId, 0.2F, 0.2F, 0, 0, 1.0F);
        }

        /**
         * Stored only while a camera exists; a null parameter is ignored, and the stored one is
         * kept when its compareTo against the new one returns 1.
         */
        private void setRecordParameter(RecordParameter recordParameter) {
            if (camera != null) {
                if (recordParameter == null) {
                    return;
                }
                if (this.recordParameter != null && this.recordParameter.compareTo(recordParameter) == 1) {
                    return;
                }
                this.recordParameter = recordParameter;
            }
        }

        private RecordParameter getRecordParameter() {
            if (camera == null) {
                return null;
            }
            if (recordParameter == null) {
                // Default when none was set: the bit rate is width * 0.5 * height * fps, e.g. 1280
                // * 0.5 * 720 * 30 = 13824000, built with the further arguments 1 and 16000.
                int bitRate = (int) ((previewWidth * 0.5f) * previewHeight * previewFps);
                recordParameter = new RecordParameter.RecordParameterBuilder(bitRate, 1, 16000).build();
            }
            int videoBitRate = this.recordParameter.getVideoBitRate();
            if (videoBitRate == 0) {
                videoBitRate = previewWidth * 0 * previewHeight * previewFps;
                this.recordParameter.setVideoBitRate(videoBitRate);
            }
            return recordParameter;
        }

        /**
         * Ignored while there is no camera; handleStartRecording builds a path of its own when
         * none is set.
         */
        private void setVideoPath(String path) {
            if (camera != null) {
                this.videoPath = path;
            }
        }

        /**
         * Null without a camera; otherwise the camera's current size.
         */
        private Size getPreviewSize() {
            if (camera == null) {
                return null;
            }
            return camera.getPreviewSize();
        }

        public void adjustFps(int fps) {
            if (camera != null) {
                camera.adjustFps(fps);
            }
        }

        private int setEc(int ec) {
            if (camera == null) {
                return -401;
            }
            return camera.setEc(ec);
        }

        private int getEvBias() {
            if (camera == null) {
                return -401;
            }
            return camera.getEvBias();
        }

        private int setEvBias(int evBias) {
            if (camera == null) {
                return -401;
            }
            // Values outside -3 to 3 are clamped first: setEvBias(5) sends 3 and setEvBias(-7)
            // sends -3.
            final int max = 3;

            if (evBias > max) {
                evBias = max;
            }
            if (evBias < -max) {
                evBias = -max;
            }
            // A value equal to the cached one is not sent. The cache starts at 0, so asking for 0
            // before any other value never reaches the camera; setAe, setAeLock, setAfLock and
            // setAntibanding follow the same rule.
            if (this.evBias == evBias) {
                return 0;
            }
            this.evBias = evBias;
            return camera.setEvBias(evBias);
        }

        /**
         * No cache here, so the same fov is sent every time; a pending MSG_START_CAF is removed
         * first.
         */
        private int setFov(int fov) {
            if (camera == null) {
                return -401;
            }
            if (server != null) {
                server.removeMessages(MSG_START_CAF);
            }
            return camera.setFov(fov);
        }

        /**
         * Turns the camera's asynchronous listener into a blocking call on the caller's thread:
         * the listener offers the value into a one-slot queue and this waits up to 1000 ms,
         * returning -405 on a timeout or an interrupt. The exception is created only to print a
         * stack trace.
         */
        private int getAe() {
            if (camera == null) {
                return -401;
            }

            final ArrayBlockingQueue<Integer> queueRef = new ArrayBlockingQueue(1);
            camera.getAe(new ISyncCameraInfoListener() {
                @Override
                public void getAe(int ae) {
                    if (queueRef != null) {
                        queueRef.offer(ae);
                    }
                }

                @Override
                public void getEc(int ec) {

                }

                @Override
                public void getAntibanding(int antibanding) {
                }

                @Override
                public void getRoi(int roiX, int roiY, int roiW, int roiH) {
                }
            });

            try {
                Integer ae = queueRef.poll(1000, TimeUnit.MILLISECONDS);
                if (ae == null) {
                    try {
                        throw new BaseException("ae is null.");
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
                return ae != null ? ae : -405;
            } catch (InterruptedException e) {
                LogUtil.e(TAG, e);
                return -405;
            }
        }

        private int setAe(int ae) {
            if (camera == null) {
                return -401;
            }
            if (this.ae == ae) {
                return 0;
            }

            this.ae = ae;
            return camera.setAe(ae);
        }

        /**
         * Same blocking pattern as getAe, waiting for the listener's antibanding value.
         */
        private int getAntibanding() {
            if (camera == null) {
                return -401;
            }

            final ArrayBlockingQueue<Integer> queueRef = new ArrayBlockingQueue(1);
            camera.getAntibanding(new ISyncCameraInfoListener() {
                @Override
                public void getAe(int ae) {

                }

                @Override
                public void getEc(int ec) {

                }

                @Override
                public void getAntibanding(int antibanding) {
                    if (queueRef != null) {
                        queueRef.offer(antibanding);
                    }
                }

                @Override
                public void getRoi(int roiX, int roiY, int roiW, int roiH) {
                }
            });

            try {
                Integer antibanding = queueRef.poll(1000, TimeUnit.MILLISECONDS);
                if (antibanding == null) {
                    try {
                        throw new BaseException("Roi is null.");
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
                return antibanding != null ? antibanding : -405;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -405;
            }
        }

        private int setAntibanding(int antibanding) {
            if (camera == null) {
                return -401;
            }
            if (this.antibanding == antibanding) {
                return 0;
            }

            this.antibanding = antibanding;
            return camera.setAntibanding(antibanding);
        }

        /**
         * Same blocking pattern as getAe, waiting for the listener's ec value.
         */
        private int getEc() {
            if (camera == null) {
                return -401;
            }

            final ArrayBlockingQueue<Integer> queueRef = new ArrayBlockingQueue(1);
            camera.getEc(new ISyncCameraInfoListener() {
                @Override
                public void getAe(int ae) {

                }

                @Override
                public void getEc(int ec) {
                    if (queueRef != null) {
                        queueRef.offer(ec);
                    }
                }

                @Override
                public void getAntibanding(int antibanding) {
                }

                @Override
                public void getRoi(int roiX, int roiY, int roiW, int roiH) {
                }
            });

            try {
                Integer ec = queueRef.poll(1000, TimeUnit.MILLISECONDS);
                if (ec == null) {
                    try {
                        throw new BaseException("ec is null.");
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
                return ec != null ? ec : -405;
            } catch (InterruptedException e) {
                LogUtil.e(TAG, e);
                return -405;
            }

        }

        /**
         * Asked of the camera directly, with no cache or wait.
         */
        private int getAeLock() {
            if (camera == null) {
                return -401;
            }
            return camera.getAeLock();
        }

        private int setAeLock(int aeLock) {
            if (camera == null) {
                return -401;
            }
            if (this.aeLock == aeLock) {
                return 0;
            }
            this.aeLock = aeLock;
            return camera.setAeLock(aeLock);
        }

        private int getAfLock() {
            if (camera == null) {
                return -401;
            }
            return camera.getAfLock();
        }

        private int setAfLock(int afLock) {
            if (camera == null) {
                return -401;
            }
            if (this.afLock == afLock) {
                return 0;
            }

            this.afLock = afLock;
            return camera.setAfLock(afLock);
        }

        private CameraCapability getCameraCapability() {
            if (camera == null) {
                return null;
            }
            return camera.getCameraCapability();
        }

        private CameraExif getExif() {
            if (camera == null) {
                return null;
            }
            return camera.getExif();
        }

        private CameraAeData getAutoExposureData() {
            if (camera == null) {
                return null;
            }
            return camera.getAutoExposure();
        }

        /**
         * The stored config is kept, and 0 returned, when its compareTo against the new one
         * returns 1; otherwise the new one is stored and sent.
         */
        private int setAutoExposure(CameraAeData aeConfig) {
            if (camera == null) {
                return -401;
            }
            if (this.aeConfig != null && this.aeConfig.compareTo(aeConfig) == 1) {
                return 0;
            }
            this.aeConfig = aeConfig;
            return camera.setAutoExposure(aeConfig);
        }

        private boolean isConnected() {
            return previewing;
        }

        private boolean isOpened() {
            return cameraOpened;
        }

        private boolean isRecordingActive() {
            return recording;
        }

        /**
         * Parses the camera's JSON: an object whose formats array holds entries with type, size
         * and intervals. Formats missing size or intervals are skipped, and a JSON error returns
         * the sizes parsed before it.
         */
        private List getSupportedPreviewSizeList() {
            if (camera == null) {
                return null;
            }
            String json = camera.getSupportedSize();
            List list = new ArrayList();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray formats = new JSONObject(json).getJSONArray("formats");
                    int length = formats.length();

                    for (int i = 0; i < length; ++i) {
                        JSONObject format = formats.getJSONObject(i);
                        if (format.has("size") && format.has("intervals")) {
                            parseSupportedSizes(format, format.getInt("type"), 0, list);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return list;
        }

        public void setManualAf(int af) {
            if (camera != null) {
                camera.setManualAf(af);
            }
        }

        /**
         * Each size string has the form WxH, and the interval array at the same index lists that
         * size's values as strings. The index i is passed as the size's position, and subType is
         * always 0 here. A size that fails to parse ends the loop for this format and keeps the
         * entries before it.
         */
        private static void parseSupportedSizes(JSONObject format, int type, int subType, List list) throws JSONException {
            JSONArray sizes = format.getJSONArray("size");
            JSONArray fps = format.getJSONArray("intervals");
            int length = sizes.length();

            for (int i = 0; i < length; ++i) {
                String[] size = sizes.getString(i).split("x");
                JSONArray intervals = fps.getJSONArray(i);
                int[] intervalList = new int[intervals.length()];

                for (int j = 0; j < intervals.length(); ++j) {
                    intervalList[j] = Integer.parseInt(intervals.getString(j));
                }

                try {
                    Size s = new Size(type, subType, i, Integer.parseInt(size[0]), Integer.parseInt(size[1]), intervalList);
                    list.add(s);
                } catch (Exception e) {
                    break;
                }
            }

        }

        /**
         * setConfigCaf and startSaf share the afConfig cache, so a startSaf whose config compares
         * as 1 against one set here returns 0 without reaching the camera.
         */
        private int setConfigCaf(CameraAfData afConfig) {
            if (camera == null) {
                return -401;
            } else {
                if (this.afConfig != null) {
                    int compare = this.afConfig.compareTo(afConfig);
                    if (compare == 1) {
                        return 0;
                    }
                }

                this.afConfig = afConfig;
                return camera.setConfigCaf(afConfig);
            }
        }

        /**
         * No cache: every ROI is sent to the camera.
         */
        public int setCafRoi(CameraAfData afConfig) {
            if (camera == null) {
                return -1;
            } else {
                return camera.setCafRoi(afConfig);
            }
        }

        private int startCaf() {
            if (camera == null) {
                return -401;
            }

            return camera.startCaf();
        }

        private int startSaf(CameraAfData afConfig) {
            if (camera == null) {
                return -401;
            } else {
                if (this.afConfig != null) {
                    int compare = this.afConfig.compareTo(afConfig);
                    if (compare == 1) {
                        return 0;
                    }
                }

                this.afConfig = afConfig;
                return camera.startSaf(afConfig);
            }
        }

        private int stopAf() {
            if (camera == null) {
                return -401;
            }

            return camera.stopAf();
        }

        private int stopCaf() {
            if (camera == null) {
                return -401;
            }

            return camera.stopCaf();
        }

        private CameraRoi getRoi() {
            if (camera == null) {
                return null;
            }

            // getRoi returns null when no ROI arrives within 1000 ms or the wait is interrupted.
            final ArrayBlockingQueue<CameraRoi> queueRef = new ArrayBlockingQueue(1);
            camera.getRoi(new ISyncCameraInfoListener() {
                @Override
                public void getAe(int ae) {

                }

                @Override
                public void getEc(int ec) {

                }

                @Override
                public void getAntibanding(int antibanding) {

                }

                @Override
                public void getRoi(int roiX, int roiY, int roiW, int roiH) {
                    if (queueRef != null) {
                        CameraRoi cameraRoi = new CameraRoi(roiX, roiY, roiW, roiH);
                        queueRef.offer(cameraRoi);
                    }
                }
            });

            try {
                CameraRoi cameraRoi = queueRef.poll(1000, TimeUnit.MILLISECONDS);
                if (cameraRoi == null) {
                    try {
                        throw new BaseException("CameraRoi object is null.");
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
                return cameraRoi;
            } catch (InterruptedException e) {
                LogUtil.e(TAG, e);
            }
            return null;
        }

        /**
         * The stored ROI is kept, and 0 returned, when its compareTo against the new one returns
         * 1; otherwise the new one is stored and sent.
         */
        private int setRoi(CameraRoi roi) {
            if (camera == null) {
                return -401;
            } else {
                if (this.roi != null) {
                    int compare = this.roi.compareTo(roi);
                    if (compare == 1) {
                        return 0;
                    }
                }

                this.roi = roi;
                return camera.setRoi(roi);
            }
        }

        public void startEis(AssetManager manager, int imu_width, int imu_height) {
            if (camera != null) {
                camera.startEis(manager, imu_width, imu_height);
            }
        }

        public void setAf() {
            if (camera != null) {
                camera.setAF();
            }
        }

        public void setMf(int value) {
            if (camera != null) {
                camera.setMF(value);
            }
        }

        public void stopEis() {
            if (camera != null) {
                camera.stopEis();
            }
        }


        /**
         * 加载快门声音
         */
        private void loadShutterSound(final Context context) {
            // Releases a previous pool first, then builds one with at most 2 streams on the music
            // stream type. SoundPool loads asynchronously, so shutterSoundId is set before the
            // sample is ready to play.
            LogUtil.i("CameraThread", "loadShutterSound:");

            if (soundPool != null) {
                try {
                    soundPool.release();
                } catch (final Exception e) {
                    LogUtil.w(TAG, e);
                }
                soundPool = null;
            }
            // load shutter sound from resource
            final AudioAttributes attrs = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();

            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build();
            shutterSoundId = soundPool.load(context, R.raw.selvovel_core_camera_click, 1);
        }

        /**
         * 获取视频拍摄信息
         */
        private static ContentValues buildVideoValues(File videoFile, long dateTaken) {
            // All three date columns get the same insert time, and the size is read from the file
            // as it is at that moment.
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, dateTaken);
            values.put(MediaStore.Video.VideoColumns.DATE_ADDED, dateTaken);
            values.put(MediaStore.Video.VideoColumns.DATA, videoFile.getAbsolutePath());
            values.put(MediaStore.Video.VideoColumns.SIZE, videoFile.length());
            return values;
        }

        /**
         * 获取图片拍摄信息
         */
        private static ContentValues buildImageValues(File imageFile, long dateTaken, int width, int height) {
            // Width and height are the preview size at insert time, and orientation is always 0.
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, imageFile.getName());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken);
            values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken);
            values.put(MediaStore.Images.Media.ORIENTATION, 0);
            values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
            values.put(MediaStore.Images.Media.SIZE, imageFile.length());
            values.put(MediaStore.Images.Media.WIDTH, width);
            values.put(MediaStore.Images.Media.HEIGHT, height);
            return values;
        }

        private static Size previewSize;
    }
}
