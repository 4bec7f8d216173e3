/*
 * Acts as a client-side handle for one camera that a remote UVC service serves over binder. Each
 * public call first checks that the binder is alive and a nonzero service id is set, then forwards
 * to IUVCService with the device and service ids. The service calls back into this object's own
 * stub for lifecycle events, which are reposted to the main looper and reach the
 * CameraStatusListener held in the shared CallbackInfo. Preview frames, audio and still pictures
 * arrive through shared memory: an onFrameCreated or onAudioDataCreate call hands over a
 * descriptor, and later calls give the offsets and sizes to read. setServiceId must take a process
 * mutex before any call works, and onClosed or release drop the id and the lock again, while a
 * nested renderer can mirror the stream onto a virtual display and return RGBA or YUV frames.
 */
package com.selvovel.glass3.core.camera.client;

import android.app.Presentation;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvovel.glass3.core.R;
import com.selvovel.glass3.core.camera.IUVCService;
import com.selvovel.glass3.core.camera.IUVCServiceCallback;
import com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable;
import com.selvovel.glass3.core.camera.IUVCServicePictureCallback;
import com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback;
import com.selvovel.glass3.core.camera.IUVCServiceRecordCallback;
import com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback;
import com.selvovel.glass3.core.lcd.client.DisplayUtils;
import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.camera.IUVCCameraService;
import com.selvovel.glass3.library.camera.entity.CameraAeData;
import com.selvovel.glass3.library.camera.entity.CameraAfData;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.CameraExif;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.RecordParameter;
import com.selvovel.glass3.library.camera.entity.Size;
import com.selvovel.glass3.library.utils.YuvFormat;
import com.selvovel.glass3.library.utils.YuvUtils;
import com.selvovel.glxss.common.memory.SharedMemoryController;
import com.selvovel.glxss.common.memory.SharedMemoryDescriptor;
import com.selvovel.glxss.common.thread.threadpool.IExecutor;
import com.selvovel.glxss.common.thread.threadpool.ThreadPools;
import com.selvovel.glxss.common.ui.CameraTextureView;
import com.selvovel.glxss.common.ui.SurfaceCallback;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.ProcessMutexLock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides the camera API, the object is an IUVCServiceCallback stub. Its onOpened, onConnected,
 * onDisconnected, onError and onClosed methods are invoked from outside as binder calls, and
 * connect and disconnect also call onConnected and onDisconnected directly.
 */
public class CameraDevice extends IUVCServiceCallback.Stub implements ICameraDevice, ICameraDevice2 {
    private static final String TAG = "CameraDevice";
    /**
     * Volatile because binder threads read it while the main-thread runnables in onClosed and
     * onError set it to null. Once it is null, setFrameCallback, setAutoFocusCallback,
     * setServiceId and the status-listener startRecording overloads throw CameraException(3), and
     * posted status runnables return early.
     */
    private volatile CallbackInfo mCallbackInfo;
    private final IUVCService mService;
    private final int mDeviceId;
    private final int mCameraId;
    private final Context mContext;
    private SharedMemoryController mMemoryAudioFile;
    private SharedMemoryController mMemoryFile;
    /**
     * Caps both the number of frame dispatchers per camera and the capacity of each dispatcher's
     * reusable buffer pool at 2.
     */
    private static final int FRAME_CALLBACK_MAX_SIZE = 2;
    /**
     * Zero means no usable session: getService throws while it is zero, setServiceId rejects zero,
     * and cameraDeviceReleased resets it to zero.
     */
    private int mServiceId;
    private CameraRenderer mCameraRender;
    /**
     * Handler on the CameraDeviceSub thread started in the constructor; only release posts to it,
     * and that posted task quits the looper and nulls this field.
     */
    private Handler mCameraHandler;
    /**
     * Main-looper handler; status-listener and record-listener notifications are posted here, so
     * those listeners are called on the UI thread.
     */
    private final Handler mUIHandle = new Handler(Looper.getMainLooper());
    /**
     * Makes release run its body once; later calls return at the first check.
     */
    private AtomicBoolean mHadReleaseCamera = new AtomicBoolean(false);
    /**
     * Audio bridge registered by the three-argument startRecording when an audio listener is
     * given. The service first calls onAudioDataCreate with a shared-memory descriptor, then
     * onAudioDataAvailable with the byte count of each chunk.
     */
    private IUVCServiceRecordAudioCallback.Stub mUVCRecordAudioCallback = new IUVCServiceRecordAudioCallback.Stub() {
        int audioFrameSize;

        // Copies size bytes from the start of the shared region into a fresh array per chunk, so
        // the listener may keep it. The chunk is dropped without a log when the region is not open
        // or no audio listener is set, and with a warning when the read returns 0 or less.
        @Override
        public void onAudioDataAvailable(int size) {
            if (CameraDevice.this.mCallbackInfo == null) {
                return;
            }
            if (CameraDevice.this.mMemoryAudioFile != null && CameraDevice.this.mCallbackInfo.audioListener != null) {
                try {
                    byte[] data = new byte[size];
                    int read = CameraDevice.this.mMemoryAudioFile.read(data, 0, 0, size);
                    if (read > 0) {
                        CameraDevice.this.mCallbackInfo.audioListener.onAudioDataAvailable(data);
                    } else {
                        LogUtil.w(TAG, "audio data length <=0. ret = " + read);
                    }
                } catch (IOException e1) {
                    LogUtil.e(TAG, "", e1);
                }
            }
        }

        // Opens the region only when none is open; later descriptors are ignored until
        // stopRecording, onDisconnected or release closes mMemoryAudioFile and sets it to null.
        @Override
        public void onAudioDataCreate(SharedMemoryDescriptor descriptor, int size) {
            audioFrameSize = size;
            if (CameraDevice.this.mMemoryAudioFile == null) {
                CameraDevice.this.mMemoryAudioFile = SharedMemoryController.openShareMemory(CameraDevice.this.mContext, descriptor);
            }
        }
    };

    /**
     * Name of the ProcessMutexLock created and acquired in setServiceId and unlocked and destroyed
     * in cameraDeviceReleased.
     */
    private static final String CAMERA_MUTEX_NAME = "camera_in_use";
    private ProcessMutexLock mCameraMutexLock;

    /**
     * Invalidates the session and gives up the lock, after which getService throws for every call
     * until setServiceId succeeds again. Called from onClosed on a binder thread and from the
     * release task; being synchronized, a second caller finds the lock already null and skips it.
     */
    private synchronized void cameraDeviceReleased() {
        mServiceId = 0;
        if (mCameraMutexLock != null) {
            mCameraMutexLock.unLock();
            mCameraMutexLock.destroy();
            mCameraMutexLock = null;
        }
    }

    /**
     * The status listener goes into a fresh CallbackInfo. The instance stays unusable until
     * setServiceId supplies a nonzero id, because getService checks it, and the sub-thread started
     * here lives until release quits its looper.
     */
    public CameraDevice(Context context, int deviceId, int cameraId, IUVCService service, CameraStatusListener statusListener) {
        this.mContext = context;
        this.mService = service;
        this.mDeviceId = deviceId;
        this.mCameraId = cameraId;
        this.mCallbackInfo = getCallbackInfo();
        this.mCallbackInfo.statusListener = statusListener;
        HandlerThread handlerThread = new HandlerThread("CameraDeviceSub");
        handlerThread.start();
        this.mCameraHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Creates the CallbackInfo on first use. The constructor is the only caller, so after onClosed
     * or onError set the field to null it is not recreated.
     */
    private synchronized CallbackInfo getCallbackInfo() {
        if (this.mCallbackInfo != null)
            return this.mCallbackInfo;
        this.mCallbackInfo = new CallbackInfo();
        return this.mCallbackInfo;
    }

    /**
     * Scans /proc/cpuinfo for the first line containing Hardware and returns the text between its
     * first and second colon, trimmed; for a line "Hardware : SDM845" that is "SDM845". Returns an
     * empty string when no such line exists or the file cannot be read.
     */
    private String getCpuName() {
        String cpuName = "";
        BufferedReader bufferedReader = null;
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("Hardware")) {
                    cpuName = line.split(":")[1];
                    break;
                }
            }
        } catch (IOException e1) {
            LogUtil.e(TAG, e1);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e1) {

                }
            }
        }
        return cpuName.trim();
    }

    /**
     * Gate for the remote calls: throws CameraException(3) when there is no service, its binder is
     * dead, or no service id is set. It never returns null, so the null checks that follow it in
     * callers always pass.
     */
    private IUVCService getService() throws CameraException {
        if (this.mService == null || !this.mService.asBinder().isBinderAlive() || mServiceId == 0) {
            throw new CameraException(3, "Camera Service is disconnect");
        }
        return this.mService;
    }

    /**
     * Shared by the three setPreviewDisplay overloads; a RemoteException is rethrown as
     * CameraException(3) rather than logged.
     */
    private void handleSetPreviewDisplay(Surface surface) throws CameraException {
        LogUtil.i(TAG, "handleSetPreviewDisplay:" + surface);
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setPreviewDisplay(mDeviceId, mServiceId, surface);
            } catch (RemoteException e1) {
                throw new CameraException(3, e1);
            }
        }
    }

    /**
     * The service identifies the surface by its hashCode, so removeSurface needs an object with
     * the same hash, normally the same Surface instance. A remote failure is rethrown as
     * CameraException(3).
     */
    @Override
    public void addSurface(Surface surface, boolean isRecordable) throws CameraException, IllegalArgumentException {
        if (surface == null) {
            throw new IllegalArgumentException("Surface is null");
        }
        IUVCService service = getService();
        if (null != service) {
            try {
                service.addSurface(mDeviceId, mServiceId, surface.hashCode(), surface, isRecordable);
            } catch (RemoteException e1) {
                throw new CameraException(3, e1);
            }
        }
    }

    /**
     * Does nothing unless the service reports the camera connected; a missing session and a remote
     * failure are only logged.
     */
    @Override
    public void adjustFps(int fps) {
        if (isCameraConnected()) {
            try {
                getService().adjustFps(mDeviceId, mServiceId, fps);
            } catch (Exception e1) {
                LogUtil.e(TAG, e1);
            }
        }
    }

    /**
     * If the service reports the camera already connected, no remote connect is made and
     * onConnected runs locally, so the status listener still receives onCameraConnected.
     */
    @Override
    public void connect() throws CameraException {
        LogUtil.w(TAG, "connect:");
        IUVCService service = getService();
        try {
            if (null != service && !service.isConnected(mDeviceId, mServiceId)) {
                service.connect(mDeviceId, mServiceId);
            } else {
                onConnected();
            }
        } catch (RemoteException e1) {
            throw new CameraException(3, e1);
        }
    }

    /**
     * Mirrors connect: when the service reports no connection, onDisconnected runs locally, which
     * also closes the shared-memory regions and notifies the listener.
     */
    @Override
    public synchronized void disconnect() throws CameraException {
        LogUtil.w(TAG, "disconnect:");
        IUVCService service = getService();
        try {
            if (null != service && service.isConnected(mDeviceId, mServiceId)) {
                service.disconnect(mDeviceId, mServiceId);
            } else {
                onDisconnected();
            }
        } catch (RemoteException e1) {
            throw new CameraException(3, e1);
        }
    }

    /**
     * The getters below share one pattern: a missing session throws CameraException from
     * getService, while a RemoteException during the call is logged and a sentinel returned, -1
     * for ints, false for the boolean queries and null for object results.
     */
    @Override
    public int getAe() throws CameraException {
        LogUtil.i(TAG, "getAe()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getAe(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getAe:", e1);
            }
        }
        return -1;
    }

    /**
     * The service reports the lock as an int; only 1 counts as locked, so any other value,
     * including an error value, reads as false.
     */
    @Override
    public boolean getAeLock() throws CameraException {
        LogUtil.i(TAG, "getAeLock()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getAeLock(mDeviceId, mServiceId) == 1;
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getAeLock:", e1);
            }
        }
        return false;
    }

    @Override
    public boolean getAfLock() throws CameraException {
        LogUtil.i(TAG, "getAfLock()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getAfLock(mDeviceId, mServiceId) == 1;
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getAfLock:", e1);
            }
        }
        return false;
    }

    @Override
    public int getAntibanding() throws CameraException {
        LogUtil.i(TAG, "getAntibanding()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getAntibanding(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getAntibanding:", e1);
            }
        }
        return -1;
    }

    @Override
    public CameraAeData getAutoExposure() throws CameraException {
        LogUtil.i(TAG, "getAutoExposure()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getAutoExposure(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getAutoExposure:", e1);
            }
        }
        return null;
    }

    @Override
    public CameraCapability getCameraCapability() throws CameraException {
        LogUtil.i(TAG, "getCameraCapability()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getCameraCapability(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getCameraCapability:", e1);
            }
        }
        return null;
    }

    @Override
    public int getCameraId() {
        return mCameraId;
    }

    @Override
    public int getEc() throws CameraException {
        LogUtil.i(TAG, "syncEc()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getEc(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "syncEc:", e1);
            }
        }
        return -1;
    }

    @Override
    public int getEvBias() throws CameraException {
        LogUtil.i(TAG, "getEvBias()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getEvBias(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getEvBias:", e1);
            }
        }
        return -1;
    }

    @Override
    public CameraExif getExif() throws CameraException {
        LogUtil.i(TAG, "getExif()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getExif(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getExif:", e1);
            }
        }
        return null;
    }

    @Override
    public Size getPreviewSize() throws CameraException {
        LogUtil.i(TAG, "getPreviewSize()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getPreviewSize(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getPreviewSize:", e1);
            }
        }
        return null;
    }

    @Override
    public RecordParameter getRecordParameter() throws CameraException {
        LogUtil.i(TAG, "getRecordParameter:");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getRecordParameter(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getRecordParameter:", e1);
            }
        }
        return null;
    }

    @Override
    public CameraRoi getRoi() throws CameraException {
        LogUtil.i(TAG, "getRoi()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getRoi(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getRoi:", e1);
            }
        }
        return null;
    }

    /**
     * Returns 0 before setServiceId succeeds and again after cameraDeviceReleased.
     */
    @Override
    public int getServiceId() {
        return this.mServiceId;
    }

    @Override
    public List<Size> getSupportedPreviewSizeList() throws CameraException {
        LogUtil.i(TAG, "getSupportedVideoSize()");
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.getSupportedPreviewSizeList(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "getSupportedVideoSize:", e1);
            }
        }
        return null;
    }

    /**
     * A missing session and a remote failure both give false after a log line, so this can be
     * polled before setServiceId without catching CameraException.
     */
    @Override
    public boolean isCameraConnected() {
        try {
            IUVCService service = getService();
            if (null != service) {
                try {
                    return service.isConnected(mDeviceId, mServiceId);
                } catch (RemoteException e1) {
                    LogUtil.e(TAG, e1);
                }
            }
        } catch (CameraException e1) {
            LogUtil.w(TAG, e1);
        }
        return false;
    }

    /**
     * Same as isCameraConnected, except that a missing session gives false without any log.
     */
    @Override
    public boolean isCameraOpened() {
        try {
            IUVCService service = getService();
            if (null != service) {
                try {
                    return service.isOpened(mDeviceId, mServiceId);
                } catch (RemoteException e1) {
                    LogUtil.e(TAG, e1);
                }
            }
        } catch (CameraException e1) {
        }
        return false;
    }

    @Override
    public boolean isRecording() throws CameraException {
        IUVCService service = getService();
        if (null != service) {
            try {
                return service.isRecording(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "isRecording:", e1);
            }
        }
        return false;
    }

    /**
     * Decides from the lower-cased CPU name alone. A name containing sm followed by two or more
     * digits passes when those digits exceed 6150; otherwise one containing sdm plus digits passes
     * at 835 or above. Anything else, including an empty name, gives false.
     */
    @Override
    public boolean isSupportEis() {
        String name = getCpuName();

        if (TextUtils.isEmpty(name)) {
            LogUtil.w(TAG, "Unknown cpu");
            return false;
        }
        name = name.toLowerCase(Locale.ENGLISH);

        // For "sm8150" the digits 8150 exceed 6150 and give true, while "sm6150" gives false
        // because the comparison is strict.
        Pattern pattern = Pattern.compile("sm[0-9]{2,}");
        Matcher matcher = pattern.matcher(name);

        if (matcher.find()) {
            String model = matcher.group(0);
            pattern = Pattern.compile("[0-9]{2,}");
            matcher = pattern.matcher(model);
            if (matcher.find()) {
                model = matcher.group(0);
                return Integer.parseInt(model) > 6150;
            }
        } else {

            // "sdm845" does not match the first pattern, because its letters run s-d-m, and lands
            // here, where 845 >= 835 gives true.
            pattern = Pattern.compile("sdm[0-9]{2,}");
            matcher = pattern.matcher(name);
            if (matcher.find()) {
                String model = matcher.group(0);
                pattern = Pattern.compile("[0-9]{2,}");
                matcher = pattern.matcher(model);
                if (matcher.find()) {
                    model = matcher.group(0);
                    return Integer.parseInt(model) >= 835;
                }
            }
        }
        return false;
    }

    /**
     * Reacts to the service closing the camera. The session id and lock are dropped immediately on
     * the binder thread and the renderer is stopped; the listener call and CallbackInfo.release
     * run later on the main thread. After that runnable mCallbackInfo stays null, so frame, focus
     * and record setters throw.
     */
    @Override
    public void onClosed() throws RemoteException {
        cameraDeviceReleased();
        if(null != mCameraRender){
            mCameraRender.stopRender();
            mCameraRender = null;
        }
        mUIHandle.post(new Runnable() {
            @Override
            public void run() {
                if (CameraDevice.this.mCallbackInfo == null) {
                    return;
                }
                if (null != CameraDevice.this.mCallbackInfo.statusListener) {
                    LogUtil.w(TAG, "CameraStatusListener onCameraClosed");
                    CameraDevice.this.mCallbackInfo.statusListener.onCameraClosed();
                }
                if (null != CameraDevice.this.mCallbackInfo) {
                    CameraDevice.this.mCallbackInfo.release();
                    CameraDevice.this.mCallbackInfo = null;
                }
            }
        });
    }

    @Override
    public void onConnected() throws RemoteException {
        mUIHandle.post(new Runnable() {
            @Override
            public void run() {
                if (CameraDevice.this.mCallbackInfo == null) {
                    return;
                }
                if (null != CameraDevice.this.mCallbackInfo.statusListener) {
                    LogUtil.w(TAG, "CameraStatusListener onCameraConnected");
                    CameraDevice.this.mCallbackInfo.statusListener.onCameraConnected();
                }
            }
        });
    }

    /**
     * Both shared-memory regions are closed on the binder thread before the disconnect
     * notification is posted, so audio chunks arriving afterwards are ignored.
     */
    @Override
    public void onDisconnected() throws RemoteException {
        if (mMemoryAudioFile != null) {
            mMemoryAudioFile.close();
            mMemoryAudioFile = null;
        }

        if (mMemoryFile != null) {
            mMemoryFile.close();
            mMemoryFile = null;
        }
        mUIHandle.post(new Runnable() {
            @Override
            public void run() {
                if (CameraDevice.this.mCallbackInfo == null) {
                    return;
                }
                if (null != CameraDevice.this.mCallbackInfo.statusListener) {
                    LogUtil.w(TAG, "CameraStatusListener onCameraDisconnected");
                    CameraDevice.this.mCallbackInfo.statusListener.onCameraDisconnected();
                }
            }
        });
    }

    /**
     * After notifying the listener, the main-thread runnable releases CallbackInfo and nulls it,
     * so frame dispatchers shut down and later status events are not delivered. Unlike onClosed,
     * the session id and lock are left as they are.
     */
    @Override
    public void onError(final int what) throws RemoteException {
        mUIHandle.post(new Runnable() {
            @Override
            public void run() {
                if (CameraDevice.this.mCallbackInfo == null) {
                    return;
                }
                if (null != CameraDevice.this.mCallbackInfo.statusListener) {
                    LogUtil.w(TAG, "CameraStatusListener onError");
                    CameraDevice.this.mCallbackInfo.statusListener.onError(what);
                }
                CameraDevice.this.mCallbackInfo.release();
                CameraDevice.this.mCallbackInfo = null;
            }
        });
    }

    @Override
    public void onOpened() throws RemoteException {
        mUIHandle.post(new Runnable() {
            @Override
            public void run() {
                if (CameraDevice.this.mCallbackInfo == null) {
                    return;
                }
                if (CameraDevice.this.mCallbackInfo.statusListener != null) {
                    LogUtil.w(TAG, "CameraStatusListener onCameraOpened");
                    CameraDevice.this.mCallbackInfo.statusListener.onCameraOpened();
                }
            }
        });
    }

    /**
     * Forwards the pause only while the service reports recording; a remote failure is logged, not
     * thrown. reStartRecording below uses the same guard.
     */
    @Override
    public void pauseRecording() throws CameraException {
        LogUtil.i(TAG, "closeRecording:");
        IUVCService service = getService();
        if (null != service) {
            try {
                if (service.isRecording(mDeviceId, mServiceId)) {
                    service.pauseRecording(mDeviceId, mServiceId);
                }
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleStopRecording:", e1);
            }
        }
    }

    @Override
    public void reStartRecording() throws CameraException {
        LogUtil.i(TAG, "reStartRecording:");
        IUVCService service = getService();
        if (null != service) {
            try {
                if (service.isRecording(mDeviceId, mServiceId)) {
                    service.reStartRecording(mDeviceId, mServiceId);
                }
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handlereStartRecording:", e1);
            }
        }
    }

    /**
     * Sets the flag at once but does the remote release, session reset and shared-memory cleanup
     * on the CameraDeviceSub thread, so this returns before that work starts.
     */
    @Override
    public synchronized void release() {
        if (this.mHadReleaseCamera.get())
            return;
        LogUtil.w(TAG, "release:");
        this.mHadReleaseCamera.set(true);
        if (mCameraHandler == null)
            return;
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "release:" + "1");
                try {
                    IUVCService service = CameraDevice.this.getService();
                    if (service != null) {
                        service.release(CameraDevice.this.mDeviceId, CameraDevice.this.mServiceId);
                    }
                } catch (Exception e1) {

                } finally {
                    // The finally block runs even when getService throws because no session
                    // exists, so the lock, looper and regions are still cleaned up; quitSafely
                    // lets this running task finish first.
                    cameraDeviceReleased();
                    if (CameraDevice.this.mCameraHandler != null) {
                        CameraDevice.this.mCameraHandler.getLooper().quitSafely();
                        CameraDevice.this.mCameraHandler = null;
                    }
                    try {
                        if (mMemoryAudioFile != null) {
                            mMemoryAudioFile.close();
                            mMemoryAudioFile = null;
                        }
                    } catch (Exception e1) {
                    }
                    try {
                        if (mMemoryFile != null) {
                            mMemoryFile.close();
                            mMemoryFile = null;
                        }
                    } catch (Exception e1) {

                    }
                }
            }
        });
    }

    /**
     * Looks the surface up by hashCode, matching addSurface; unlike addSurface, a remote failure
     * is only logged.
     */
    @Override
    public void removeSurface(Surface surface) throws CameraException, IllegalArgumentException {
        if (surface == null) {
            throw new IllegalArgumentException("Surface is null");
        }
        IUVCService service = getService();
        if (null != service) {
            try {
                service.removeSurface(mDeviceId, mServiceId, surface.hashCode());
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleRemoveSurface:", e1);
            }
        }
    }

    @Override
    public void resize(int previewWidth, int previewHeigh, int pictureWidth) throws CameraException {
        LogUtil.i(TAG, String.format(Locale.CHINESE, "resize(%d,%d)", previewWidth, previewHeigh));
        IUVCService service = getService();
        if (null != service) {
            try {
                service.resize(mDeviceId, mServiceId, previewWidth, previewHeigh, pictureWidth);
            } catch (RemoteException e1) {
                throw new CameraException(3, e1);
            }
        }
    }

    @Override
    public void setAe(int ae) throws CameraException {
        LogUtil.i(TAG, "setAe()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setAe(mDeviceId, mServiceId, ae);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setAe:", e1);
            }
        }
    }

    @Override
    public void setAeLock(boolean lock) throws CameraException {
        LogUtil.i(TAG, "setAeLock()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setAeLock(mDeviceId, mServiceId, lock ? 1 : 0);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setAeLock:", e1);
            }
        }
    }

    @Override
    public void setAfLock(boolean lock) throws CameraException {
        LogUtil.i(TAG, "setAfLock()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setAfLock(mDeviceId, mServiceId, lock ? 1 : 0);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setAfLock:", e1);
            }
        }
    }

    /**
     * Forwards to the service's setMf. Every exception, including a missing session, is swallowed,
     * so the caller gets no feedback.
     */
    @Override
    public void setAfMode(int i) {
        try {
            IUVCService service = getService();
            if (null != service) {
                service.setMf(mDeviceId, mServiceId, i);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Passes the focus data to the service's setCafRoi; a remote failure is logged and the method
     * returns normally.
     */
    @Override
    public void setAfRoi(CameraAfData cameraCafData) throws CameraException {
        LogUtil.i(TAG, "setAfRoi...");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setCafRoi(mDeviceId, mServiceId, cameraCafData);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleStartSaf:", e1);
            }
        }
        LogUtil.i(TAG, "setAfRoi...end");
    }

    @Override
    public void setAntibanding(int antibanding) throws CameraException {
        LogUtil.i(TAG, "setAntibanding()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setAntibanding(mDeviceId, mServiceId, antibanding);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setAntibanding:", e1);
            }
        }
    }

    @Override
    public void setAutoExposure(CameraAeData autoExposure) throws CameraException {
        LogUtil.i(TAG, "setAutoExposure()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setAutoExposure(mDeviceId, mServiceId, autoExposure);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setAutoExposure:", e1);
            }
        }
    }

    /**
     * Replaces any previous forwarder. The old one is detached first, so focus events the service
     * still sends to it reach no callback; then a new forwarder wrapping the given callback is
     * stored and registered. A null callback yields a forwarder that drops events.
     */
    @Override
    public void setAutoFocusCallback(IAutoFocusMoveCallback iAutoFocusMoveCallback) throws CameraException {
        LogUtil.i(TAG, "setAutoFocusCallback()");
        if (this.mCallbackInfo == null) {
            throw new CameraException(3);
        }
        if (this.mCallbackInfo.autoFocusCallback != null) {
            this.mCallbackInfo.autoFocusCallback.detach();
            this.mCallbackInfo.autoFocusCallback = null;
        }
        this.mCallbackInfo.autoFocusCallback = new AutoFocusForwarder(iAutoFocusMoveCallback);
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setAutoFocusCallback(mDeviceId, mServiceId, this.mCallbackInfo.autoFocusCallback);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleSetAutoFocus:", e1);
            }
        }
    }

    @Override
    public void setEc(int ec) throws CameraException {
        LogUtil.i(TAG, "setEc()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setEc(mDeviceId, mServiceId, ec);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setEc:", e1);
            }
        }
    }

    @Override
    public void setEvBias(int evBias) throws CameraException {
        LogUtil.i(TAG, "setEvBias()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setEvBias(mDeviceId, mServiceId, evBias);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setEvBias:", e1);
            }
        }
    }

    @Override
    public void setFov(int fov) throws CameraException {
        LogUtil.i(TAG, "setFov()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setFov(mDeviceId, mServiceId, fov);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setFov:", e1);
            }
        }
    }

    /**
     * Registers, or with a null callback removes, the frame consumer for one pixel format. Checks
     * run in order: a registered format throws 7, a third registration throws 8, and a second
     * throws 6 unless format 10 is the new one or already present. Example: with format 1
     * registered, adding 2 throws 6 and adding 10 succeeds; after that, adding 1 throws 7 and
     * adding 2 throws 8.
     */
    @Override
    public void setFrameCallback(IFrameCallback iFrameCallback, int pixelFormat) throws CameraException {
        if (this.mCallbackInfo == null) {
            throw new CameraException(3);
        }
        IUVCService service = getService();
        CallbackInfo callbackInfo = this.mCallbackInfo;
        if (iFrameCallback != null) {
            try {
                if (callbackInfo.hasFrameDispatcher(pixelFormat)) {
                    throw new CameraException(7);
                }

                int size = callbackInfo.getFrameDispatcherCount();
                if (size >= FRAME_CALLBACK_MAX_SIZE) {
                    throw new CameraException(8);
                }
                // a second dispatcher is only allowed next to the H264 one
                if (size > 0) {
                    if (pixelFormat != 10) {
                        if (!callbackInfo.hasFrameDispatcher(10)) {
                            throw new CameraException(6);
                        }
                    }
                }
                // The dispatcher is stored in CallbackInfo before the remote call, and a
                // RemoteException from that call is only logged, leaving the dispatcher registered
                // and counted toward the limit.
                if (service != null) {
                    FrameDispatcher dispatcher = callbackInfo.getFrameDispatcher(pixelFormat);
                    if (dispatcher == null || !dispatcher.asBinder().isBinderAlive()) {
                        callbackInfo.removeFrameDispatcher(pixelFormat);
                        dispatcher = new FrameDispatcher(iFrameCallback);
                        callbackInfo.putFrameDispatcher(pixelFormat, dispatcher);
                    }
                    service.setFrameCallback(mDeviceId, mServiceId, dispatcher, pixelFormat);
                }
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleSetFrameCallback:", e1);
            }
        } else {
            try {
                callbackInfo.removeFrameDispatcher(pixelFormat);
                if (service != null) {
                    service.setFrameCallback(mDeviceId, mServiceId, null, pixelFormat);
                }
            } catch (Exception e1) {
                LogUtil.w(TAG, e1);
            }
        }
    }

    /**
     * Registers under IUVCCameraService.PIXEL_FORMAT_H264, with the same checks as
     * setFrameCallback.
     */
    @Override
    public void setH264FrameCallback(IFrameCallback iFrameCallback) throws CameraException {
        setFrameCallback(iFrameCallback, IUVCCameraService.PIXEL_FORMAT_H264);
    }

    @Override
    public void setManualAfValue(int i) {
        try {
            IUVCService service = getService();
            if (null != service) {
                service.setManualAfValue(mDeviceId, mServiceId, i);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IllegalArgumentException, CameraException {
        if (surfaceHolder == null) {
            throw new IllegalArgumentException("SurfaceHolder is null");
        }
        handleSetPreviewDisplay(surfaceHolder.getSurface());
    }

    @Override
    public void setPreviewSize(int width, int height, int pictureWidth) throws CameraException {
        LogUtil.i(TAG, String.format(Locale.CHINESE, "set preview size(%d,%d)", width, height));
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setPreviewSize(mDeviceId, mServiceId, width, height, pictureWidth);
            } catch (RemoteException e1) {
                throw new CameraException(3, e1);
            }
        }
    }

    /**
     * Parameters are applied only while not recording: a call during recording is dropped without
     * a log, and a null object is logged.
     */
    @Override
    public void setRecordParameter(RecordParameter recordParameter) throws CameraException {
        LogUtil.i(TAG, "setRecordParameter:");
        IUVCService service = getService();
        if (null != service) {
            try {
                if (!service.isRecording(mDeviceId, mServiceId)) {
                    if (recordParameter != null) {
                        service.setRecordParameter(mDeviceId, mServiceId, recordParameter);
                    } else {
                        LogUtil.e("Record parameter object is null.");
                    }
                }
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setRecordParameter:", e1);
            }
        }
    }

    @Override
    public void setRoi(CameraRoi cameraRoi) throws CameraException {
        LogUtil.i(TAG, "setRoi()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setRoi(mDeviceId, mServiceId, cameraRoi);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "setRoi:", e1);
            }
        }
    }

    /**
     * Must succeed before any remote call, since getService requires a nonzero id. The lock is
     * created once and reused; if tryLock fails the status listener gets onError(-404)
     * synchronously on the calling thread, the lock reference is dropped and the id stays unset.
     */
    public void setServiceId(int mServiceId) throws CameraException {
        if (this.mCallbackInfo == null) {
            throw new CameraException(3);
        } else if (mServiceId == 0) {
            throw new CameraException(1, "serviceId is 0");
        } else {
            // only one process may use the camera at a time
            if (null == mCameraMutexLock) {
                mCameraMutexLock = new ProcessMutexLock(mContext, CAMERA_MUTEX_NAME);
            }
            if (!mCameraMutexLock.tryLock()) {
                LogUtil.w(TAG, "camera in use");
                if (null != this.mCallbackInfo.statusListener) {
                    LogUtil.w(TAG, "CameraStatusListener onError");
                    this.mCallbackInfo.statusListener.onError(-404);
                }
                mCameraMutexLock = null;
                return;
            }
            this.mServiceId = mServiceId;
        }
    }

    @Override
    public void startCaf() throws CameraException {
        LogUtil.i(TAG, "handleStartCaf()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.startCaf(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleStartCaf:", e1);
            }
        }
    }

    /**
     * A RemoteException is swallowed, but a missing session still throws CameraException from
     * getService; stopEis below behaves the same.
     */
    @Override
    public void startEis() throws CameraException {
        try {
            IUVCService service = getService();
            if (null != service) {
                service.startEis(mDeviceId, mServiceId);
            }
        } catch (RemoteException e) {

        }
    }

    /**
     * Delegates to the three-argument overload with no path, status listener or audio listener,
     * which also clears any audio listener stored earlier.
     */
    @Override
    public void startRecording() throws CameraException {
        startRecording(null, null, null);
    }

    /**
     * Builds a CameraRenderer over the service's render display. A display id of -1 means the
     * service has not created it; the output format must be 9, 1, 2, 3 or 4, where 9 is delivered
     * as RGBA rows and the others are converted by YuvUtils. The renderer is sized from the
     * current preview size.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void startRenderCameraStream(@NonNull View renderView,@Nullable IRenderFrameCallback renderCallback ,@YuvFormat int outFormat) throws CameraException {
        LogUtil.i(TAG, "startRenderCameraStream()");
        Size previewSize;
        IUVCService service = getService();
        if (null != service) {
            try {
                int displayId = service.getRenderDisplayId(mDeviceId, mServiceId);

                LogUtil.i(TAG, "startRenderCameraStream() displayID = " + displayId);

                if (displayId == -1)
                    throw new CameraException(3, "camera display is not created");
                boolean checkSupport = outFormat == 9
                        || outFormat == 1
                        || outFormat == 2
                        || outFormat == 3
                        || outFormat == 4;
                if (!checkSupport)
                    throw new CameraException(3, "not support pixelFormat");
                previewSize = getPreviewSize();
                mCameraRender = new CameraRenderer(this.mContext, this.mUIHandle, displayId, mDeviceId, mServiceId, renderView, service, previewSize.width, previewSize.height);
                mCameraRender.setFrameCallback(renderCallback, outFormat);
                mCameraRender.startRender();
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "startRenderCameraStream:", e1);
            }
        }
    }

    @Override
    public void stopAf() throws CameraException {
        LogUtil.i(TAG, "handleStopAf()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.stopAf(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleStopAf:", e1);
            }
        }
    }

    @Override
    public void stopCaf() throws CameraException {
        LogUtil.i(TAG, "stopCaf()");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.stopCaf(mDeviceId, mServiceId);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "stopCaf:", e1);
            }
        }
    }

    @Override
    public void stopEis() throws CameraException {
        try {
            IUVCService service = getService();
            if (null != service) {
                service.stopEis(mDeviceId, mServiceId);
            }
        } catch (RemoteException e) {

        }
    }

    /**
     * The audio region is closed before recording stops, so chunks the service sends after this
     * find no region and are ignored; the next onAudioDataCreate opens a new one.
     */
    @Override
    public void stopRecording() throws CameraException {
        LogUtil.i(TAG, "stopRecording:");
        IUVCService service = getService();
        try {
            if (this.mMemoryAudioFile != null) {
                this.mMemoryAudioFile.close();
                this.mMemoryAudioFile = null;
            }
            if (null != service) {
                if (service.isRecording(mDeviceId, mServiceId)) {
                    service.stopRecording(mDeviceId, mServiceId);
                }
            }
        } catch (RemoteException e1) {
            LogUtil.e(TAG, "handleStopRecording:", e1);
        }
    }

    /**
     * Acts only while a session exists, because getService throws otherwise; onClosed also stops
     * the renderer when the session ends.
     */
    @Override
    public void stopRenderCameraStream() throws CameraException {
        LogUtil.i(TAG, "stopRenderCameraStream()");
        IUVCService service = getService();
        if (null != service) {
            if (mCameraRender != null) {
                mCameraRender.stopRender();
                mCameraRender = null;
            }
        }
    }

    /**
     * An empty or null path is logged and ignored rather than rejected with an exception.
     */
    @Override
    public void takePicture(String path) throws CameraException {
        if (TextUtils.isEmpty(path)) {
            LogUtil.e(TAG, "handle capture still parameter path is null");
            return;
        }
        IUVCService service = getService();
        if (null != service) {
            try {
                service.captureStillImage(mDeviceId, mServiceId, path);
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleCaptureStill:", e1);
            }
        }
    }

    /**
     * Goes through the two-argument overload, which leaves any earlier audio listener in
     * CallbackInfo and does not register the audio bridge.
     */
    @Override
    public void startRecording(RecordStatusListener recordStatusListener) throws CameraException {
        startRecording(null, recordStatusListener);
    }

    /**
     * Each call wraps the texture in a new Surface before passing it on.
     */
    @Override
    public void setPreviewDisplay(SurfaceTexture texture) throws IllegalArgumentException, CameraException {
        if (texture == null) {
            throw new IllegalArgumentException("SurfaceTexture is null");
        }
        handleSetPreviewDisplay(new Surface(texture));
    }

    @Override
    public void startRecording(RecordStatusListener recordStatusListener, RecordAudioListener recordAudioListener) throws CameraException {
        startRecording(null, recordStatusListener, recordAudioListener);
    }

    /**
     * Does nothing when the service already reports recording. Otherwise the status callback is
     * registered and the path set before startRecording, so the adapter is in place before the
     * service is asked to start; a null path leaves the service's own choice.
     */
    @Override
    public void startRecording(String videoPath, RecordStatusListener recordStatusListener) throws CameraException {
        LogUtil.i(TAG, "startRecording:");
        IUVCService service = getService();
        if (this.mCallbackInfo == null) {
            throw new CameraException(3);
        } else {
            try {
                if (null != service) {
                    if (!service.isRecording(mDeviceId, mServiceId)) {
                        // The previous adapter is detached so late events from the last recording
                        // do not reach the new listener.
                        if (this.mCallbackInfo.recordCallback != null) {
                            this.mCallbackInfo.recordCallback.clearListener();
                        }
                        this.mCallbackInfo.recordCallback = new RecordCallbackAdapter(this.mUIHandle, recordStatusListener);
                        service.setRecordStatusCallback(mDeviceId, mServiceId, this.mCallbackInfo.recordCallback);
                        if (videoPath != null) {
                            service.setVideoPath(mDeviceId, mServiceId, videoPath);
                        }
                        service.startRecording(mDeviceId, mServiceId);
                    }
                }
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleStartRecording:", e1);
            }
        }
    }

    @Override
    public void setPreviewDisplay(Surface surface) throws IllegalArgumentException, CameraException {
        if (surface == null) {
            throw new IllegalArgumentException("Surface is null");
        }
        handleSetPreviewDisplay(surface);
    }

    @Override
    public void setPreviewSize(int width, int height, int pictureWidth, int pictureHeight) throws CameraException {
        IUVCService service = getService();
        if (null != service) {
            try {
                service.setPreviewSize2(mDeviceId, mServiceId, width, height, pictureWidth, pictureHeight);
            } catch (RemoteException e1) {
                throw new CameraException(3, e1);
            }
        }
    }

    /**
     * Each call creates its own TakePictureCallback, which receives the picture through shared
     * memory; the shutter callback runs on a binder thread and the picture callbacks on pool
     * threads, not the UI thread.
     */
    @Override
    public void takePicture(ShutterCallback shutterCallback, PictureCallback rawCallback, PictureCallback jpegCallback)
            throws CameraException {
        LogUtil.i(TAG, "handleTakePicture");
        IUVCService service = getService();
        if (null != service) {
            try {
                service.takePicture(mDeviceId, mServiceId, new TakePictureCallback(mContext, shutterCallback, rawCallback, jpegCallback));
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "SetFrameCallback:", e1);
            }
        }
    }

    /**
     * The audio listener is stored before the recording check, so it changes even when recording
     * is already under way. The audio bridge is registered only when the listener is non-null; the
     * rest matches the two-argument path.
     */
    @Override
    public void startRecording(String videoPath, RecordStatusListener recordStatusListener, RecordAudioListener recordAudioListener) throws CameraException {
        if (this.mCallbackInfo == null) {
            throw new CameraException(3);
        }
        this.mCallbackInfo.audioListener = recordAudioListener;
        LogUtil.i(TAG, "startRecording:");
        IUVCService service = getService();
        if (null != service) {
            try {
                if (!service.isRecording(mDeviceId, mServiceId)) {
                    if (this.mCallbackInfo.audioListener != null) {
                        service.setRecordAudioCallback(mDeviceId, mServiceId, mUVCRecordAudioCallback);
                    }
                    if (this.mCallbackInfo.recordCallback != null) {
                        this.mCallbackInfo.recordCallback.clearListener();
                    }
                    this.mCallbackInfo.recordCallback = new RecordCallbackAdapter(this.mUIHandle, recordStatusListener);
                    service.setRecordStatusCallback(mDeviceId, mServiceId, this.mCallbackInfo.recordCallback);
                    if (videoPath != null) {
                        service.setVideoPath(mDeviceId, mServiceId, videoPath);
                    }
                    service.startRecording(mDeviceId, mServiceId);
                }
            } catch (RemoteException e1) {
                LogUtil.e(TAG, "handleStartRecording:", e1);
            }
        }
    }

    /**
     * Per-format binder that turns service notifications into IFrameCallback calls. onFrameCreated
     * opens the shared region, each onFrameAvailable posts a read of size bytes at offset onto
     * this dispatcher's own HandlerThread, and shutdown tears the thread and region down. Frames
     * are read and delivered one at a time in arrival order.
     */
    private static class FrameDispatcher extends IUVCServiceOnFrameAvailable.Stub {
        static AtomicInteger threadCounter = new AtomicInteger(1);
        private boolean cancelled = false;
        private int frameSize;
        private SharedMemoryController sharedMemory;
        private IFrameCallback callback;
        Handler handler;
        ArrayBlockingQueue bufferPool;

        public FrameDispatcher(IFrameCallback callback) {
            this.callback = callback;
            HandlerThread thread = new HandlerThread(String.format("FrameDispather-%d", threadCounter.getAndIncrement()), -10);
            thread.start();
            this.handler = new Handler(thread.getLooper());
            // Holds up to two delivered arrays for reuse by later frames of the same size.
            this.bufferPool = new ArrayBlockingQueue(FRAME_CALLBACK_MAX_SIZE);
        }

        /**
         * Runs on a binder thread and only posts work; zero-size notifications and those after
         * shutdown are dropped before anything is queued.
         */
        @Override
        public void onFrameAvailable(final int offset, final int size) {
            if(size <= 0)
                return;
            if (this.cancelled)
                return;
            if (!this.cancelled) {
                try {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (FrameDispatcher.this.callback == null) {
                                LogUtil.w(TAG, "Check a instance of  IFrameCallback ");
                                return;
                            }
                            // A pooled array is reused only when its length equals size. Example:
                            // after a 3,110,400-byte frame, another of that size reuses it, while
                            // a 460,800-byte frame gets a new array and the pooled one is
                            // discarded.
                            byte[] buffer = (byte[]) FrameDispatcher.this.bufferPool.poll();
                            if (buffer == null || buffer.length != size) {
                                buffer = new byte[size];
                            }
                            int bytesRead = 0;
                            try {
                                if (!FrameDispatcher.this.cancelled && FrameDispatcher.this.sharedMemory != null) {
                                    bytesRead = FrameDispatcher.this.sharedMemory.read(buffer, offset, 0, size);
                                }
                            } catch (Exception e) {
                                return;
                            }
                            // A short read, a missing region or a cancel during the read drops the
                            // frame, and its array is not returned to the pool.
                            if (bytesRead == size && !FrameDispatcher.this.cancelled && FrameDispatcher.this.callback != null) {
                                try {
                                    FrameDispatcher.this.callback.onFrameAvailable(buffer);
                                } catch (Exception e2) {
                                    LogUtil.e(TAG, "Return camera frame", e2);
                                } finally {
                                    // The array goes back to the pool after the callback, so a
                                    // callback that keeps the data past onFrameAvailable must copy
                                    // it; a later frame can overwrite the same array.
                                    FrameDispatcher.this.bufferPool.offer(buffer);
                                }
                            }
                        }
                    });
                } catch (Exception e2) {
                    LogUtil.e(TAG, e2);
                }
            }
        }

        /**
         * Must precede the first onFrameAvailable: until it runs, sharedMemory is null, reads
         * yield 0 bytes and frames are dropped. A failure to open the region is only logged.
         */
        @Override
        public void onFrameCreated(SharedMemoryDescriptor sharedMemoryDescriptor, int size) {
            try {
                this.frameSize = size;
                this.sharedMemory = SharedMemoryController.openShareMemory(GodApplicationHolder.sContext, sharedMemoryDescriptor);
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        }

        /**
         * Cancellation is visible at once to new notifications, while cleanup is queued behind
         * frame tasks already posted, which see cancelled and skip delivery. Inside the cleanup,
         * removeCallbacksAndMessages discards anything queued after it before the looper quits and
         * the region closes.
         */
        public void shutdown() {
            this.cancelled = true;
            Handler h = this.handler;
            if (h != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameDispatcher.this.handler.removeCallbacksAndMessages(null);
                        FrameDispatcher.this.handler.getLooper().quitSafely();
                        if (FrameDispatcher.this.sharedMemory != null) {
                            FrameDispatcher.this.sharedMemory.close();
                            FrameDispatcher.this.sharedMemory = null;
                        }
                        FrameDispatcher.this.callback = null;
                        FrameDispatcher.this.bufferPool.clear();
                    }
                });
            }
        }
    }

    /**
     * The raw callback gets the bytes as given; the JPEG callback gets them compressed at quality
     * 100 after they are read as NV21 of width by height. NV21 needs width*height*3/2 bytes, e.g.
     * 1,382,400 for 1280x720.
     */
    private static class JpegConvertTask implements Runnable {
        private byte[] data;
        private int width;
        private int height;
        private PictureCallback rawCallback;
        private PictureCallback jpegCallback;

        public JpegConvertTask(PictureCallback rawCallback, PictureCallback jpegCallback, byte[] data, int width, int height) {
            this.rawCallback = rawCallback;
            this.jpegCallback = jpegCallback;
            this.data = data;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            ByteArrayOutputStream stream = null;
            try {
                if (rawCallback != null) {
                    rawCallback.onPictureTaken(data);
                }
                if (jpegCallback != null) {
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
                    stream = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
                    jpegCallback.onPictureTaken(stream.toByteArray());
                }
            } catch (Exception e1) {
                LogUtil.e(TAG, "", e1);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * One-shot binder for a single takePicture: onFrameCreated supplies the region and dimensions,
     * then onFrameAvailable copies the picture, fires the shutter callback and hands the
     * conversion work to the shared pool.
     */
    private static class TakePictureCallback extends IUVCServicePictureCallback.Stub {
        /**
         * Static pool shared by every picture request, so concurrent takePicture calls compete for
         * the same threads.
         */
        private static final IExecutor executor = ThreadPools.newExceedWaitPool(2, 2, 2L, TimeUnit.SECONDS, TAG);
        private final Context context;
        private int width = 0;
        private int height = 0;
        private final ShutterCallback shutterCallback;
        private final PictureCallback rawCallback;
        private final PictureCallback jpegCallback;
        private SharedMemoryController sharedMemory;
        private int frameSize = 0;
        private byte[] frameBuffer;


        public TakePictureCallback(Context context, ShutterCallback shutterCallback, PictureCallback rawCallback, PictureCallback jpegCallback) {
            this.context = context;
            this.shutterCallback = shutterCallback;
            this.rawCallback = rawCallback;
            this.jpegCallback = jpegCallback;
        }

        /**
         * The shutter fires on the binder thread before the copy. The region is closed in the
         * finally block, so a repeated notification is logged as a missing region and ignored.
         */
        @Override
        public void onFrameAvailable() {
            if (sharedMemory == null) {
                LogUtil.e(TAG, "Memory File is null");
                return;
            }
            if (shutterCallback != null) {
                shutterCallback.onShutter();
            }
            try {
                LogUtil.v(TAG, "TakePictureCallback->onFrameAvailable");
                int bytesRead = sharedMemory.read(frameBuffer, 0, 0, frameSize);
                if (bytesRead > 0) {
                    // Raw and JPEG work go to separate tasks that share frameBuffer, so on the
                    // two-thread pool the raw callback can run while compression reads the same
                    // array.
                    executor.execute("YuvTask", new JpegConvertTask(rawCallback, null, frameBuffer, width, height));
                    executor.execute(JpegConvertTask.class.getSimpleName(), new JpegConvertTask(null, jpegCallback, frameBuffer, width, height));
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (sharedMemory != null) {
                    sharedMemory.close();
                    sharedMemory = null;
                }
            }
        }

        /**
         * Allocates frameBuffer at the announced size; onFrameAvailable reads exactly that many
         * bytes into it from offset 0.
         */
        @Override
        public void onFrameCreated(SharedMemoryDescriptor sharedMemoryDescriptor, int size, int width, int height) {
            frameSize = size;
            this.width = width;
            this.height = height;
            LogUtil.i(TAG, "take picture mFrameSize = " + this.frameSize
                    + " width = " + this.width
                    + " height = " + this.height);
            sharedMemory = SharedMemoryController.openShareMemory(context, sharedMemoryDescriptor);
            frameBuffer = new byte[frameSize];
        }
    }

    /**
     * Passes focus-moving events straight through on the binder thread; detach leaves the binder
     * registered with the service but makes it drop events.
     */
    private class AutoFocusForwarder extends IUVCServicesAutoFocusCallback.Stub {
        private IAutoFocusMoveCallback callback;

        public AutoFocusForwarder(IAutoFocusMoveCallback callback) {
            this.callback = callback;
        }

        public void detach() {
            this.callback = null;
        }

        @Override
        public void onAutoFocus(final boolean start) {
            // Reading the field into a local first keeps a concurrent detach from nulling it
            // between the check and the call.
            IAutoFocusMoveCallback moveCallback = this.callback;
            if (moveCallback != null) {
                moveCallback.onAutoFocusMoving(start);
            }
        }
    }

    /**
     * Holds the listeners and forwarders for the session. onClosed and onError release it and null
     * CameraDevice's reference, and no replacement is created afterwards.
     */
    static class CallbackInfo {
        FrameDispatcher dispatcher;
        RecordCallbackAdapter recordCallback;
        AutoFocusForwarder autoFocusCallback;
        CameraStatusListener statusListener;
        RecordAudioListener audioListener;
        /**
         * Maps pixel format to its FrameDispatcher; setFrameCallback enforces one dispatcher per
         * format through the synchronized helpers below.
         */
        SparseArray frameDispatchers = new SparseArray();

        CallbackInfo() {
        }

        /**
         * Detaches every forwarder, so late binder calls from the service reach no listener.
         * Every frame dispatcher is shut down before the map is cleared.
         */
        void release() {
            if (this.dispatcher != null) {
                this.dispatcher.shutdown();
                this.dispatcher = null;
            }

            if (this.recordCallback != null) {
                this.recordCallback.clearListener();
                this.recordCallback = null;
            }

            if (this.autoFocusCallback != null) {
                this.autoFocusCallback.detach();
                this.autoFocusCallback = null;
            }
            for (int i = 0; i < this.frameDispatchers.size(); i++) {
                ((FrameDispatcher) this.frameDispatchers.valueAt(i)).shutdown();
            }
            this.frameDispatchers.clear();
        }

        synchronized FrameDispatcher getFrameDispatcher(int pixelFormat) {
            return (FrameDispatcher) this.frameDispatchers.get(pixelFormat);
        }

        synchronized void putFrameDispatcher(int pixelFormat, FrameDispatcher dispatcher) {
            this.frameDispatchers.put(pixelFormat, dispatcher);
        }

        synchronized int getFrameDispatcherCount() {
            return this.frameDispatchers.size();
        }

        synchronized boolean hasFrameDispatcher(int pixelFormat) {
            return this.frameDispatchers.get(pixelFormat) != null;
        }

        /**
         * Shuts the dispatcher down before unmapping it; removing a format that has no dispatcher
         * changes nothing.
         */
        synchronized void removeFrameDispatcher(int pixelFormat) {
            FrameDispatcher dispatcher = (FrameDispatcher) this.frameDispatchers.get(pixelFormat);
            if (dispatcher != null) {
                dispatcher.shutdown();
            }
            this.frameDispatchers.remove(pixelFormat);
        }
    }

    /**
     * Moves recording events from binder threads onto the main handler. The lock guards the
     * listener because clearListener and the terminal events null it from posted tasks.
     */
    private class RecordCallbackAdapter extends IUVCServiceRecordCallback.Stub {
        private RecordStatusListener listener;
        private Handler handler;
        private ReentrantLock listenerLock = new ReentrantLock();

        public RecordCallbackAdapter(Handler handler, RecordStatusListener CameraRecordStatusListener) {
            this.handler = handler;
            listenerLock.lock();
            try {
                this.listener = CameraRecordStatusListener;
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * Error and stop are terminal: the listener is cleared after delivering them, so events
         * queued later for this adapter are dropped.
         */
        @Override
        public void onRecordError(final int status) {
            LogUtil.i(TAG, "onRecordError:");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    listenerLock.lock();
                    try {
                        if (RecordCallbackAdapter.this.listener != null) {
                            RecordCallbackAdapter.this.listener.onCameraRecordError(status);
                            RecordCallbackAdapter.this.listener = null;
                        }
                    } finally {
                        listenerLock.unlock();
                    }
                }
            });
        }

        /**
         * Pause, resume and prepared keep the listener, so several of them can be delivered before
         * a terminal event.
         */
        @Override
        public void onRecordPaused() {
            LogUtil.i(TAG, "onRecordStopped:");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listenerLock.lock();
                    try {
                        if (RecordCallbackAdapter.this.listener != null) {
                            RecordCallbackAdapter.this.listener.onCameraRecordPaused();
                        }
                    } finally {
                        listenerLock.unlock();
                    }
                }
            });
        }

        @Override
        public void onRecordPrepared() {
            LogUtil.i(TAG, "onRecordPrepared:");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listenerLock.lock();
                    try {
                        if (RecordCallbackAdapter.this.listener != null) {
                            RecordCallbackAdapter.this.listener.onCameraRecordPrepared();
                        }
                    } finally {
                        listenerLock.unlock();
                    }
                }
            });
        }

        @Override
        public void onRecordResume() {
            LogUtil.i(TAG, "onRecordStopped:");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listenerLock.lock();
                    try {
                        if (RecordCallbackAdapter.this.listener != null) {
                            RecordCallbackAdapter.this.listener.onCameraRecordResume();
                        }
                    } finally {
                        listenerLock.unlock();
                    }
                }
            });
        }

        @Override
        public void onRecordStopped() {
            LogUtil.i(TAG, "onRecordStopped:");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listenerLock.lock();
                    try {
                        if (RecordCallbackAdapter.this.listener != null) {
                            RecordCallbackAdapter.this.listener.onCameraRecordStoped();
                            RecordCallbackAdapter.this.listener = null;
                        }
                    } finally {
                        listenerLock.unlock();
                    }
                }
            });
        }

        /**
         * The clear is itself posted with a 10 ms delay on the same handler, so events already
         * queued ahead of it still reach the old listener before it is dropped.
         */
        public void clearListener() {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listenerLock.lock();
                    try {
                        RecordCallbackAdapter.this.listener = null;
                    } finally {
                        listenerLock.unlock();
                    }
                }
            }, 10);
        }
    }

    /**
     * Mirrors the camera onto a Presentation over the service's virtual display and reads the
     * stream back. The service renders into an ImageReader surface, each RGBA image goes through
     * deliverFrame, and the CameraTextureView inside the layout is added to the service as a
     * further output surface.
     */
    private static class CameraRenderer implements SurfaceCallback, ImageReader.OnImageAvailableListener {
        private Context context;
        private int displayId;
        private int deviceId;
        private int serviceId;
        private IUVCService service;
        private int width;
        private int height;
        private Handler uiHandler;
        private View view;
        /**
         * Volatile because stopRender clears it on the caller's thread while the image thread
         * checks it per frame; it becomes true only where the ImageReader is created.
         */
        private volatile boolean rendering = false;
        /**
         * Hash of the texture surface added in onSurfaceCreated; stopRender removes that entry,
         * and -1 means none was added.
         */
        private int surfaceHash = -1;
        private IRenderFrameCallback frameCallback;
        private FrameLayout renderLayout;
        int pixelFormat;


        public CameraRenderer(Context context, Handler uiHandler, int displayId, int deviceId, int serviceId, View renderView, IUVCService service, int width, int height) {
            this.context = context;
            this.displayId = displayId;
            this.deviceId = deviceId;
            this.serviceId = serviceId;
            this.view = renderView;
            this.service = service;
            this.width = width;
            this.height = height;
            this.uiHandler = uiHandler;
        }

        private Presentation presentation;
        private ImageReader imageReader;
        private Handler imageThreadHandler;

        /**
         * Reads only plane 0, which in an RGBA_8888 image holds all four channels. The rendering
         * flag and callback are checked after the plane is fetched, and either being off skips
         * delivery.
         */
        private void deliverFrame(Image image) {

            int w = image.getWidth();
            int h = image.getHeight();

            Image.Plane[] planes = image.getPlanes();
            Image.Plane yPlane = planes[0];


            ByteBuffer buffer = yPlane.getBuffer();
            int pixelStride = yPlane.getPixelStride();
            int stride = yPlane.getRowStride();

            if (!rendering) return;
            if (frameCallback == null) return;

            try {
                if (pixelFormat == 9) {
                    buffer.clear();
                    // Copies the RGBA rows, without row padding, into rgbBuffer, which
                    // setFrameCallback allocates as width*height*4 bytes. For 1280x720 that is
                    // 3,686,400 bytes, and the same array is reused for every frame.
                    int rowBytes = w * pixelStride;
                    for (int row = 0; row < h; row++) {
                        buffer.position(row * stride);
                        buffer.get(rgbBuffer, row * rowBytes, rowBytes);
                    }
                    frameCallback.onFrameAvailable(rgbBuffer, w, h);
                } else {
                    // Other formats pass the whole buffer from position 0, row padding included,
                    // to nativeABGRToYUV420 with the output format, and the callback receives the
                    // converted bytes.
                    buffer.clear();
                    byte[] yuv = YuvUtils.nativeABGRToYUV420(buffer, w , h  , pixelFormat);
                    frameCallback.onFrameAvailable(yuv, w, h);
                }
                return;
            } catch (Exception e1) {
                LogUtil.w(TAG, e1);
            }
        }

        private byte[] rgbBuffer;

        /**
         * Stores the callback and format under the renderer lock. For format 9 it allocates the
         * RGBA array that deliverFrame refills each frame, sized from the preview dimensions; the
         * YUV formats allocate nothing here.
         */
        private void setFrameCallback(IRenderFrameCallback renderFrameCallback,int outputFormat){

            synchronized (this){
                this.frameCallback = renderFrameCallback;
                this.pixelFormat = outputFormat;
                switch (outputFormat){
                    case 9:
                        rgbBuffer = new byte[width * height * 4];
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        int size = width * height * 3 / 2;
                        break;
                }
            }
        }

        /**
         * startRenderCameraStream calls setFrameCallback first, so the format and RGBA array are
         * ready when frames arrive. Returns without doing anything when the service binder is
         * gone.
         */
        private void startRender() throws RemoteException {

            synchronized (this) {
                if (service == null || !service.asBinder().isBinderAlive()) return;
                final CameraTextureView cameraView;

                renderLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.selvovel_platform_camera_render, null);

                cameraView = (CameraTextureView) renderLayout.findViewById(R.id.id_selvovel_platform_render_view);
                // Aspect ratio comes from the preview size; 1280x720 gives about 1.78.
                cameraView.setAspectRatio(1.0f * width / height);
                cameraView.setSurfaceCallback(CameraRenderer.this);

                // The caller's view moves into the render layout; removeAllViews detaches every
                // child of its old parent, not only this view.
                if (view != null) {
                    ViewGroup viewGroup = (ViewGroup) view.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeAllViews();
                    }
                    renderLayout.addView(view);
                }

                // The Presentation is created here but shown from the UI handler, so the render
                // surface may reach the service before the window appears.
                presentation = DisplayUtils.createPresentation(context, renderLayout, DisplayUtils.getVirtualDisplay(context, displayId), width, height, false, null);
                final Window window = presentation.getWindow();
                if (null != window) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        window.setType(2030);
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        window.setType(2038);
                    } else {
                        window.setType(2002);
                    }
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        presentation.show();
                    }
                });


                // A second startRender on the same renderer reuses the existing reader and thread
                // and leaves the rendering flag unchanged.
                if (imageReader == null) {
                    HandlerThread handlerThread = new HandlerThread(CameraRenderer.class.getSimpleName());
                    handlerThread.start();
                    imageThreadHandler = new Handler(handlerThread.getLooper());

                    imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                    imageReader.setOnImageAvailableListener(CameraRenderer.this, imageThreadHandler);
                    rendering = true;
                }

                // Handing the reader's surface to the service is what starts frames flowing to
                // onImageAvailable.
                service.setRenderSurface(deviceId, serviceId, imageReader.getSurface());
            }
        }


        /**
         * Runs on the reader's own thread and holds the renderer lock while delivering, so
         * stopRender waits for a frame in progress. Each pass takes the newest image, discarding
         * older ones, and closes it in finally so the two-image reader can keep producing;
         * exceptions are ignored.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (this) {
                if (reader == null)
                    return;
                int count = reader.getMaxImages();
                for (int i = 0; i < count && rendering; i++) {
                    Image image = null;
                    try {
                        image = reader.acquireLatestImage();
                        if (image != null) {
                            deliverFrame(image);
                        }
                    } catch (Exception e1) {

                    } finally {
                        if (image != null) {
                            image.close();
                        }
                    }
                }
            }
        }

        /**
         * Stops delivery at once, detaches both surfaces from the service while it is reachable,
         * and defers view and reader teardown to the UI thread. Because context and service are
         * nulled there, a later startRender returns without rendering.
         */
        private void stopRender() {
            synchronized (this) {
                rendering = false;
                try {
                    if (service != null && service.asBinder().isBinderAlive()) {
                        service.removeSurface(deviceId, serviceId, surfaceHash);
                        service.setRenderSurface(deviceId, serviceId, null);
                    }
                } catch (Exception e1) {
                    LogUtil.w(TAG, e1);
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (presentation != null) {
                                presentation.dismiss();
                            }

                            renderLayout.removeAllViews();
                        } catch (Exception e1) {
                            LogUtil.w(TAG, e1.getMessage());
                        }

                        if (imageReader != null) {
                            imageReader.close();
                            imageReader = null;
                        }

                        // quit rather than quitSafely, so image callbacks still queued on the
                        // reader thread are dropped.
                        imageThreadHandler.getLooper().quit();

                        renderLayout = null;
                        view = null;
                        imageThreadHandler = null;
                        presentation = null;
                        context = null;
                        service = null;
                    }
                });

            }
        }


        /**
         * Called once the texture view's surface exists; the surface becomes an extra
         * non-recordable output of the camera, keyed by its hash so stopRender can remove it.
         */
        @Override
        public void onSurfaceCreated(Surface surface) {
            LogUtil.i(TAG, "startRender onSurfaceCreated");
            try {
                if (service != null) {
                    surfaceHash = surface.hashCode();
                    service.addSurface(deviceId, serviceId, surfaceHash, surface, false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceChanged(Surface surface, int width, int height) {
        }

        @Override
        public void onSurfaceUpdate(Surface surface) {

        }

        @Override
        public void onSurfaceDestroy(Surface surface) {

        }
    }

}
