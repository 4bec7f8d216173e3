/*
 * Runs a bound Android service that gives clients camera sessions on USB cameras through the
 * IUVCService binder. A client calls open with a camera id and a UsbDevice. The service checks USB
 * permission, opens the device through USBMonitor, creates a CameraServer filed under a device key
 * and a service id, and returns that id. Later calls pass the device key and service id back to
 * reach the same server. Servers sit in a static two-level map guarded by sLock, while client
 * callbacks and death recipients are kept per service id so that a dead client's session gets
 * released. release, releaseAll and USB disconnects tear servers down through queueEvent, and
 * release also drops the cached device and control block under controlLock.
 */
package com.selvovel.glass3.core.camera;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.Surface;

import com.selvovel.glass3.core.R;
import com.selvovel.glass3.library.camera.entity.CameraAeData;
import com.selvovel.glass3.library.camera.entity.CameraAfData;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.CameraExif;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.RecordParameter;
import com.selvovel.glass3.library.camera.entity.Size;
import com.selvovel.glass3.library.usb.DeviceFilter;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.service.BaseService;
import com.selvovel.glxss.common.utils.IdentifyUtil;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class UVCService extends BaseService {
    /**
     * Single monitor for sServers and the cached device fields. Every read or write of the
     * SparseArrays below happens inside synchronized blocks on it, because SparseArray itself has
     * no locking. It is also the object that onCancel and releaseServers notify, and getLock hands
     * it to the rest of the package.
     */
    private static final Object sLock = new Object();

    /**
     * Id of the session being opened right now. open writes it before calling ensureServer, and
     * ensureServer reads it to choose the slot for a new server. Both calls run inside the same
     * sLock block, so the write and the read stay paired.
     */
    private volatile int currentServiceId;
    /**
     * Client callback per service id. open adds an entry before any permission or server check,
     * and only release (for one id) or releaseAll (for all ids) removes entries again.
     */
    private final Map<Integer, IUVCServiceCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Death recipient linked to each client callback's binder, keyed like callbacks. It is kept so
     * that release and releaseAll can unlink the same object later, since unlinkToDeath needs the
     * instance that was linked.
     */
    private final Map<Integer, ServiceDeathRecipient> deathRecipients = new ConcurrentHashMap<>();

    /**
     * Outer key is USBMonitor's device key, inner key is the service id, value is the CameraServer
     * for that session. One device can therefore carry several sessions, one per camera id opened
     * on it. The map is static, so it is shared by every instance of this service in the process.
     */
    private static final SparseArray<SparseArray<CameraServer>> sServers = new SparseArray<>();
    private USBMonitor usbMonitor;
    /**
     * Serializes tearing down usbMonitor in onDestroy against release dropping the cached control
     * block. release only tries the lock and skips its cleanup when the lock is held, instead of
     * waiting.
     */
    private ReentrantLock controlLock;

    /**
     * Device and control block last opened or reported by USBMonitor. open() fills them when
     * usbDevice is null or holds another device, onConnect() overwrites both, and release() clears
     * them after removing the control block.
     */
    private UsbDevice usbDevice;
    private USBMonitor.UsbControlBlock usbControlBlock;

    public UVCService() {
        LogUtil.i("UVCService", "Constructor:");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent or any action other than the IUVCService interface name gets a null
        // binder, so only clients binding with that exact action reach the camera API.
        final String action = intent != null ? intent.getAction() : null;
        if (IUVCService.class.getName().equals(action)) {
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The monitor is built and registered once per instance, with the device filter read from
        // the camera filter XML resource. USB events then reach connectListener.
        if (usbMonitor == null) {
            usbMonitor = new USBMonitor(getApplicationContext(), connectListener);
            final List<DeviceFilter> filterList = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.selvovel_camera_device_filter);
            usbMonitor.setDeviceFilter(filterList);
            usbMonitor.register();
        }
        // A fresh lock is made on every onCreate, after the monitor exists, so onDestroy and
        // release always find a lock to use.
        controlLock = new ReentrantLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("UVCService", "onDestroy:");
        // Holding controlLock here makes a queued release that runs during teardown skip its
        // removeUsbControlBlock step rather than touch a monitor that is being destroyed and
        // nulled.
        controlLock.lock();
        try {
            if (usbMonitor != null) {
                usbMonitor.unregister();
                usbMonitor.destroy();
                usbMonitor = null;
            }
        } finally {
            controlLock.unlock();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.i("UVCService", "onRebind:" + intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i("UVCService", "onUnbind:" + intent);
        // Returning true asks Android to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * Binder handed to clients. Apart from open, release and releaseAll, each method looks up the
     * server by device key and service id and forwards the call. An unknown pair is logged,
     * ignored, or answered with null, -1 or -401 depending on the method's return type.
     */
    private final IUVCService.Stub binder = new IUVCService.Stub() {
        // One audio callback slot for the whole binder, not per session. A later
        // setRecordAudioCallback call overwrites it, and stopRecording or release clears it.
        private IUVCServiceRecordAudioCallback recordAudioCallback;
        // Ids of the device passed to the most recent open, whatever session it was for. setFov
        // checks its value limits against productId.
        private int productId, vendorId;

        // Reports an error code only when the callback exists and its process is still alive. This
        // avoids a RemoteException on a client that is already gone.
        private void notifyError(final IUVCServiceCallback callback, final int errCode) throws RemoteException {
            if (callback != null && callback.asBinder().isBinderAlive()) {
                callback.onError(errCode);
            }
        }

        @Override
        public int open(int cameraId, UsbDevice usbDevice, IUVCServiceCallback callback) throws RemoteException {
            // A null device is answered right away through the callback, without the alive check
            // notifyError makes, and returns 0. 0 is the value every failure path of open returns
            // instead of a service id.
            if (usbDevice == null) {
                if (callback != null) {
                    callback.onError(-402);
                }
                return 0;
            }

            // The whole open sequence (id registration, permission check, device open, server
            // creation and the second lookup) runs under sLock so it cannot interleave with
            // release, releaseAll or a disconnect changing sServers.
            synchronized (sLock) {
                final int dviceKey = USBMonitor.getDeviceKey(usbDevice);
                productId = usbDevice.getProductId();
                vendorId = usbDevice.getVendorId();

                // The service id is derived from the device key together with the camera id, so
                // opening the same camera on the same device again maps to the same slot and
                // reuses an existing server.
                int serviceId = IdentifyUtil.createIdentifyHashCode(USBMonitor.getDeviceKey(usbDevice), cameraId);
                // Must be set before ensureServer runs, because ensureServer stores the new server
                // under currentServiceId and not under a parameter.
                UVCService.this.currentServiceId = serviceId;
                UVCService.this.callbacks.put(serviceId, callback);
                final SparseArray<CameraServer> servers = sServers.get(dviceKey);

                // A server is created when the device has no server for this id yet.
                if (servers == null || servers.get(serviceId) == null) {
                    // The permission check is made only when a server has to be created. An
                    // existing server is reused without checking again.
                    if (!usbMonitor.hasPermission(usbDevice)) {
                        LogUtil.w("UVCService", "Camera device doesn't granted permission");
                        notifyError(callback, -601);
                        return 0;
                    }
                    // The device is only opened when none is cached or the cached one is another
                    // device. Otherwise the cached device and control block are reused.
                    if (UVCService.this.usbDevice == null
                            || USBMonitor.getDeviceKey(UVCService.this.usbDevice) != dviceKey) {
                        UVCService.this.usbDevice = usbDevice;
                        UVCService.this.usbControlBlock = usbMonitor.openDevice(UVCService.this.usbDevice);
                    }
                    // Works on the cached device rather than the argument. Both have the same
                    // device key at this point, because the cache was either just replaced with
                    // the argument or already matched dviceKey.
                    ensureServer(UVCService.this.usbDevice, UVCService.this.usbControlBlock);
                }

                LogUtil.i("UVCService", "check service again");
                // Looked up again because ensureServer can return without creating anything, for
                // example when cloning the control block fails. In that case the device has no
                // entry and the client gets -402.
                final SparseArray<CameraServer> mservers = sServers.get(dviceKey);
                if (mservers != null) {
                    CameraServer server = mservers.get(serviceId);
                    if (server != null) {
                        LogUtil.i("UVCService", "success to get service:serviceId = " + serviceId);
                        server.registerCallback(callback);
                        // The callback is registered before open so the server can report on it
                        // during opening. The same callback and server are reached again on each
                        // repeated open of this id.
                        server.open();

                        // Link to death
                        final ServiceDeathRecipient deathRecipient = new ServiceDeathRecipient(dviceKey, serviceId, callback, this);
                        UVCService.this.deathRecipients.put(serviceId, deathRecipient);
                        callback.asBinder().linkToDeath(deathRecipient, 0);

                        return serviceId;
                    } else {
                        LogUtil.w("UVCService", "cameraServer is null");
                        notifyError(callback, -402);
                        // The callback entry stored above is left in callbacks on this failure
                        // path, and 0 tells the caller no session exists.
                        return 0;
                    }
                } else {
                    LogUtil.w("UVCService", "camera device is null");
                    notifyError(callback, -402);
                    return 0;
                }
            }
        }

        @Override
        public void close(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#close:");
            // close, connect, disconnect and the methods below share this shape: look the server
            // up under sLock, log and return when the pair is unknown, then forward to the
            // CameraServer outside the lock.
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.close();
        }

        @Override
        public void connect(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#connect:");
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.connect();
        }

        @Override
        public void disconnect(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#disconnect:");
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.disconnect();
        }

        @Override
        public boolean isOpened(int deviceKey, int serviceId) {
            CameraServer cameraServer = getCameraServer(deviceKey, serviceId);
            // An unknown device key or service id reads as not opened, in the same way that
            // isConnected and isRecording read as false.
            return cameraServer != null && cameraServer.isCameraOpened();
        }

        @Override
        public boolean isConnected(int deviceKey, int serviceId) {
            CameraServer cameraServer = getCameraServer(deviceKey, serviceId);
            return cameraServer != null && cameraServer.isCameraConnected();
        }

        @Override
        public boolean isRecording(int deviceKey, int serviceId) {
            CameraServer cameraServer = getCameraServer(deviceKey, serviceId);
            return cameraServer != null && cameraServer.isRecording();
        }

        @Override
        public RecordParameter getRecordParameter(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getRecordParameter");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getRecordParameter();
            }
            return null;
        }

        @Override
        public int setRecordParameter(int deviceKey, int serviceId, RecordParameter recordParameter) {
            LogUtil.i("UVCService", "mBasicBinder#setRecordParameter");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setRecordParameter(recordParameter);
            }
            // -401 is what this and the other int-returning camera controls give back when no
            // server matches the device key and service id.
            return -401;
        }

        @Override
        public Size getPreviewSize(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getPreviewSize");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getPreviewSize();
            }
            return null;
        }

        @Override
        public List getSupportedPreviewSizeList(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getSupportedPreviewSizeList");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getSupportedPreviewSizeList();
            }
            return null;
        }

        @Override
        public void setPreviewSize(int deviceKey, int serviceId, int width, int height, int format) {
            LogUtil.i("UVCService", "mBasicBinder#setPreviewSize:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.setPreviewSize(width, height, format);
        }

        @Override
        public void setPreviewSize2(int deviceKey, int serviceId, int width, int height, int minFps, int maxFps) {
            LogUtil.i("UVCService", "mBasicBinder#setPreviewSize:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.setPreviewSize(width, height, minFps, maxFps);
        }

        @Override
        public void adjustFps(int deviceKey, int serviceId, int fps) {
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.adjustFps(fps);
        }

        @Override
        public void setPreviewDisplay(int deviceKey, int serviceId, Surface surface) {
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                // With no matching server the surface is dropped silently, with no log, unlike the
                // methods that log "invalid serviceId".
                server.setPreivewDisplay(surface);
            }
        }

        @Override
        public void setRenderSurface(int deviceKey, int serviceId, Surface surface) {
            LogUtil.i("UVCService", "mBasicBinder#setRenderSurface : surface=" + surface);
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.setRenderSurface(surface);
            }
        }

        @Override
        public int getRenderDisplayId(int deviceKey, int serviceId) {
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return -1;
            }
            return server.getRenderDisplayId();
        }

        @Override
        public void resize(int deviceKey, int serviceId, int width, int height, int format) {
            LogUtil.i("UVCService", "mBasicBinder#resize:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.resize(width, height, format);
        }

        @Override
        public void addSurface(int deviceKey, int serviceId, int id, Surface surface, boolean isRecordable) {
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.addSurface(id, surface, isRecordable);
            }
        }

        @Override
        public void removeSurface(int deviceKey, int serviceId, int id) {
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.removeSurface(id);
            }
        }

        @Override
        public void takePicture(int deviceKey, int serviceId, IUVCServicePictureCallback pictureCallback) {
            LogUtil.i("UVCService", "mBasicBinder#takePicture:" + pictureCallback);
            final CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.takePicture(pictureCallback);
            }
        }

        @Override
        public void captureStillImage(int deviceKey, int serviceId, String savePath) {
            LogUtil.i("UVCService", "mBasicBinder#captureStillImage:" + savePath);
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.captureStill(savePath);
            }
        }

        @Override
        public void captureScreen(int deviceKey, int serviceId, String savePath) {
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.captureScreen(savePath);
            }
        }

        @Override
        public void startRecording(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#startRecording:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            // Starting is skipped while the server already records, and reStart, pause and stop
            // are each skipped unless it records, so repeated calls do nothing.
            if (server != null && !server.isRecording()) {
                server.startRecording();
            }
        }

        @Override
        public void reStartRecording(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#reStartRecording:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null && server.isRecording()) {
                server.reStartRecording();
            }
        }

        @Override
        public void stopRecording(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#stopRecording:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            // The stored audio callback is unregistered from this server and cleared even when the
            // server is not recording. If the server is unknown the field is still cleared.
            if (recordAudioCallback != null) {
                if (server != null) {
                    server.unregisterRecordAudioCallback(recordAudioCallback);
                }
                recordAudioCallback = null;
            }
            if (server != null && server.isRecording()) {
                server.stopRecording();
            }
        }

        @Override
        public void pauseRecording(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#pauseRecording:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null && server.isRecording()) {
                server.pauseRecording();
            }
        }

        @Override
        public void setRecordStatusCallback(int deviceKey, int serviceId, IUVCServiceRecordCallback recordCallback) {
            LogUtil.i("UVCService", "mBasicBinder#setRecordStatusCallback");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.registerRecordCallback(recordCallback);
            }
        }

        @Override
        public void setRecordAudioCallback(int deviceKey, int serviceId, final IUVCServiceRecordAudioCallback recordAudioCallback) {
            LogUtil.i("UVCService", "mBasicBinder#setRecordStatusCallback");
            // The field is overwritten even when the ids match no server, so a later stopRecording
            // or release will still clear it.
            this.recordAudioCallback = recordAudioCallback;
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.registerRecordAudioCallback(recordAudioCallback);
            }
        }

        @Override
        public void setFrameCallback(int deviceKey, int serviceId, IUVCServiceOnFrameAvailable callback, int pixelFormat) {
            LogUtil.i("UVCService", "setFrameCallback#PixelFormat = " + pixelFormat);
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                server.setOnFrameCallback(callback, pixelFormat);
            }
        }

        @Override
        public int setVideoPath(int deviceKey, int serviceId, String videoPath) {
            LogUtil.i("UVCService", "mBasicBinder#setVideoPath");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setVideoPath(videoPath);
            }
            return -401;
        }

        @Override
        public CameraRoi getRoi(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getRoi");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getRoi();
            }
            return null;
        }

        @Override
        public int setRoi(int deviceKey, int serviceId, CameraRoi cameraRoi) {
            LogUtil.i("UVCService", "mBasicBinder#setRoi");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setRoi(cameraRoi);
            }
            return -401;
        }

        @Override
        public void setAf(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#setPreviewSize:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.setAf();
        }

        @Override
        public void setMf(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#setPreviewSize:");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.setMf(val);
        }

        @Override
        public void setManualAfValue(int deviceKey, int serviceId, int val) {
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return;
            }
            server.setManualAf(val);
        }

        @Override
        public int getAe(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAe");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getAe();
            }
            return -401;
        }

        @Override
        public int setAe(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#setAe");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setAe(val);
            }
            return -401;
        }

        @Override
        public int getEc(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getEc");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getEc();
            }
            return -401;
        }

        @Override
        public int setEc(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#setEc");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setEc(val);
            }
            return -401;
        }

        @Override
        public int getAntibanding(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAntibanding");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getAntibanding();
            }
            return -401;
        }

        @Override
        public int setAntibanding(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#setAntibanding");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setAntibanding(val);
            }
            return -401;
        }

        @Override
        public int getAeLock(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAutoExposure");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getAeLock();
            }
            return -401;
        }

        @Override
        public int setAeLock(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#getAutoExposure");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setAeLock(val);
            }
            return -401;
        }

        @Override
        public int getAfLock(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAfLock");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getAfLock();
            }
            return -401;
        }

        @Override
        public int setAfLock(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#setAfLock");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setAfLock(val);
            }
            return -401;
        }

        @Override
        public int getEvBias(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getEvBias");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getEvBias();
            }
            return -401;
        }

        @Override
        public int setEvBias(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#setEvBias");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setEvBias(val);
            }
            return -401;
        }

        @Override
        public int setFov(int deviceKey, int serviceId, int val) {
            LogUtil.i("UVCService", "mBasicBinder#setFov");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                // With productId above 112, values below 4 are refused. For example productId 120
                // with val 2 returns -2 without reaching the server.
                if ((productId > 112) && (val < 4)) {
                    LogUtil.w("UVCService", "Invalid param fov = " + val);
                    return -2;
                }

                // With productId 65 or below, values of 4 and up are refused. For example
                // productId 60 with val 5 returns -2. Product ids from 66 to 112 pass any val
                // through to server.setFov.
                if (productId <= 65 && (val >= 4)) {
                    LogUtil.w("UVCService", "Invalid param fov = " + val);
                    return -2;
                }
                return server.setFov(val);
            }
            return -401;
        }

        @Override
        public boolean setAutoFocusCallback(int deviceKey, int serviceId, IUVCServicesAutoFocusCallback autoFocusCallback) {
            // An unknown id skips the server. The listener's result (false: the server supports no
            // focus listener) is only logged, and false is always returned.
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                LogUtil.e("UVCService", "setAutoFocusCallback:" + server.setOnAutoFocusListener(autoFocusCallback));
            }
            return false;
        }

        @Override
        public int startSaf(int deviceKey, int serviceId, CameraAfData cameraSafData) {
            LogUtil.i("UVCService", "mBasicBinder#startSaf");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.startSaf(cameraSafData);
            }
            return -401;
        }

        @Override
        public int setCafRoi(int deviceKey, int serviceId, CameraAfData cameraAfData) {
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return -401;
            }
            return server.setCafRoi(cameraAfData);
        }

        @Override
        public int setConfigCaf(int deviceKey, int serviceId, CameraAfData cameraSafData) {
            LogUtil.i("UVCService", "mBasicBinder#setConfigCaf");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setConfigCaf(cameraSafData);
            }
            return -401;
        }

        @Override
        public int startCaf(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAutoExposure");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.startCaf();
            }
            return -401;
        }

        @Override
        public int stopCaf(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAutoExposure");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.stopCaf();
            }
            return -401;
        }

        @Override
        public int stopAf(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAutoExposure");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.stopAf();
            }
            return -401;
        }

        @Override
        public CameraCapability getCameraCapability(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getCameraCapability");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getCameraCapability();
            }
            return null;
        }

        @Override
        public CameraExif getExif(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getExif");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getExif();
            }
            return null;
        }

        @Override
        public CameraAeData getAutoExposure(int deviceKey, int serviceId) {
            LogUtil.i("UVCService", "mBasicBinder#getAutoExposure");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.getAutoExposure();
            }
            return null;
        }

        @Override
        public int setAutoExposure(int deviceKey, int serviceId, CameraAeData cameraAeData) {
            LogUtil.i("UVCService", "mBasicBinder#setAutoExposure");
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server != null) {
                return server.setAutoExposure(cameraAeData);
            }
            return -401;
        }

        @Override
        public int isSupportEis(int deviceKey, int serviceId) {
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "invalid serviceId");
                return -401;
            }
            // For a known server the answer is 0 without asking the server. An unknown pair gives
            // -401.
            return 0;
        }

        @Override
        public void startEis(int deviceKey, int serviceId) {
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "Invalid serviceId");
                return;
            }
            // EIS is started with the application's assets and a fixed 1280 by 720 size, whatever
            // preview size the server currently uses.
            server.startEis(getApplication().getAssets(), 1280, 720);
        }

        @Override
        public void stopEis(int deviceKey, int serviceId) {
            CameraServer server = getCameraServer(deviceKey, serviceId);
            if (server == null) {
                LogUtil.e("UVCService", "Invalid serviceId");
                return;
            }
            server.stopEis();
        }

        @Override
        public void releaseAll() {
            // The teardown is handed to queueEvent, so this call returns before servers are
            // released and later calls may still see them.
            UVCService.this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i("UVCService", "camera#releaseAll:");
                    synchronized (sLock) {
                        final int n = sServers.size();
                        for (int i = 0; i < n; i++) {
                            final SparseArray<CameraServer> servers = sServers.valueAt(i);
                            if (servers != null) {
                                for (int j = 0; j < servers.size(); j++) {
                                    CameraServer server = servers.valueAt(j);
                                    if (server != null) {
                                        server.release();
                                    }
                                }
                            }
                        }
                        // Every device entry is dropped after its servers are released, so any
                        // later lookup misses until a new open creates servers again.
                        sServers.clear();

                        for (Map.Entry<Integer, IUVCServiceCallback> entry : callbacks.entrySet()) {
                            final int serviceId = entry.getKey();
                            final IUVCServiceCallback callback = entry.getValue();

                            // The recipient is removed from the map even when it cannot be
                            // unlinked, so no stale entry stays behind for that id.
                            final ServiceDeathRecipient deathRecipient = deathRecipients.remove(serviceId);
                            if (callback != null
                                    && callback.asBinder().isBinderAlive()
                                    && deathRecipient != null) {
                                try {
                                    // A failure to unlink is logged and the loop moves on to the
                                    // next client, so one bad binder does not stop the rest of the
                                    // cleanup.
                                    callback.asBinder().unlinkToDeath(deathRecipient, 0);
                                } catch (Exception e) {
                                    LogUtil.e("UVCService", e);
                                }
                            }
                        }

                        // Both maps are cleared outright, which also drops callbacks that had no
                        // linked recipient, such as those stored by a failed open.
                        callbacks.clear();
                        deathRecipients.clear();
                    }
                    LogUtil.i("UVCService", "camera#releaseAll:end");
                }
            }, 0);
        }

        @Override
        public void release(final int deviceKey, final int serviceId) {
            // Queued like releaseAll. binderDied also lands here, so a crashed client's session
            // goes through the same path as an explicit release.
            UVCService.this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i("UVCService", "release:Camera:");
                    synchronized (sLock) {
                        final SparseArray<CameraServer> servers = sServers.get(deviceKey);
                        if (servers != null) {
                            CameraServer server = servers.get(serviceId);
                            if (server != null) {
                                server.release();
                                // The server is released before it leaves the map. The audio
                                // callback is then unregistered from it, and the shared field is
                                // cleared for whatever session it belonged to.
                                servers.remove(serviceId);
                                if (recordAudioCallback != null) {
                                    server.unregisterRecordAudioCallback(recordAudioCallback);
                                    recordAudioCallback = null;
                                }
                            }
                            // Removing an emptied device entry lets the next open for this device
                            // go through ensureServer's new-device branch and clone a fresh
                            // control block.
                            if (servers.size() == 0) {
                                sServers.remove(deviceKey);
                            }
                        }

                        // Both entries are removed whether or not a server was found. The unlink
                        // is only tried when the client is still alive, since a dead client's
                        // binder has already dropped its links.
                        IUVCServiceCallback callback = callbacks.remove(serviceId);
                        ServiceDeathRecipient deathRecipient = deathRecipients.remove(serviceId);
                        if (callback != null
                                && callback.asBinder().isBinderAlive()
                                && deathRecipient != null) {
                            try {
                                callback.asBinder().unlinkToDeath(deathRecipient, 0);
                            } catch (Exception e) {
                                LogUtil.e("UVCService", e);
                            }
                        }

                        recordAudioCallback = null;
                    }
                    // tryLock returns false while onDestroy holds the lock, and the cached device
                    // is then kept as it is. Otherwise the cached control block is removed from
                    // the monitor.
                    if (controlLock.tryLock()) {
                        try {
                            if (usbDevice != null && usbMonitor != null) {
                                // This acts on the cached device, which is the last one opened or
                                // connected, and not necessarily the device named by deviceKey.
                                usbMonitor.removeUsbControlBlock(usbDevice);
                                synchronized (sLock) {
                                    // Clearing the cache under sLock makes the next open call
                                    // openDevice again instead of reusing a block that was just
                                    // removed from the monitor.
                                    UVCService.this.usbDevice = null;
                                    UVCService.this.usbControlBlock = null;
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e("UVCService", e);
                        } finally {
                            controlLock.unlock();
                        }
                    }

                    LogUtil.i("UVCService", "release:Camera:End");
                }
            }, 0);
        }
    };

    /**
     * Receives USB events from usbMonitor. Only connect, disconnect and cancel do anything, while
     * attach and detach are ignored.
     */
    private final USBMonitor.OnDeviceConnectListener connectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {

        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock,
                              final boolean createNew) {
            // These writes happen without sLock, and any device reported here replaces the device
            // cached by open, so the next open for a matching key reuses this block.
            UVCService.this.usbDevice = device;
            UVCService.this.usbControlBlock = ctrlBlock;
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            LogUtil.i("UVCService", "OnDeviceConnectListener#onDisconnect:");
            // A disconnect releases every server on that device through queueEvent. Callbacks and
            // death recipients stay registered until release or releaseAll removes them.
            UVCService.this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    releaseServers(device);
                }
            }, 0);
        }

        @Override
        public void onDettach(final UsbDevice device) {

        }

        @Override
        public void onCancel(final UsbDevice device) {
            // Wakes any thread waiting on sLock, which getLock exposes within the package, when
            // the user cancels a device request.
            synchronized (sLock) {
                sLock.notifyAll();
            }
        }
    };

    /**
     * Device key 0 always gives null without touching the map, which is also what a failed open
     * returns as its service id.
     */
    private static CameraServer getCameraServer(int deviceKey, int serviceId) {
        synchronized (sLock) {
            SparseArray<CameraServer> servers = deviceKey != 0 ? sServers.get(deviceKey) : null;
            CameraServer server = servers != null ? servers.get(serviceId) : null;
            return server;
        }
    }

    /**
     * Gives package classes the same monitor this service synchronizes on and notifies, so their
     * waits and locking agree with sServers updates.
     */
    static Object getLock() {
        return sLock;
    }

    /**
     * Creates the camera server for the current service id on the given device, if none exists yet.
     */
    private void ensureServer(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        final int key = USBMonitor.getDeviceKey(device);
        SparseArray<SparseArray<CameraServer>> CAM_SERVER = sServers;
        SparseArray<CameraServer> servers = CAM_SERVER.get(key);
        if (servers == null) {
            servers = new SparseArray<CameraServer>();
            CameraServer server;
            try {
                // The first server on a device gets its own clone of the control block. If cloning
                // fails, nothing is stored, and open then finds no device entry and reports -402.
                server = CameraServer.createServer(UVCService.this, ctrlBlock.clone(), key);
            } catch (CloneNotSupportedException e) {
                LogUtil.e("UVCService", e);
                return;
            }
            // The server is keyed by the id open has just set. The device entry is stored only
            // after the server exists, so no empty inner array is left behind on failure.
            servers.put(currentServiceId, server);
            CAM_SERVER.put(key, servers);
        } else {
            final CameraServer server = servers.get(currentServiceId);
            if (server == null) {
                // Further sessions on a device that already has servers are given the passed block
                // itself, not a clone.
                CameraServer cameraServer = CameraServer.createServer(UVCService.this, ctrlBlock, key);
                servers.put(currentServiceId, cameraServer);
            } else {
                // open only calls this when the slot is empty, so this branch is reached only if
                // another caller filled the slot first.
                LogUtil.w("UVCService", "service already exist before connection");
            }
        }
    }

    /**
     * Releases every server on one device, removes the device entry and then wakes waiters on
     * sLock, all inside one synchronized block.
     */
    private void releaseServers(UsbDevice device) {
        final int key = USBMonitor.getDeviceKey(device);
        synchronized (sLock) {
            final SparseArray<CameraServer> servers = sServers.get(key);
            if (servers != null) {
                for (int i = 0; i < servers.size(); i++) {
                    servers.valueAt(i).release();
                }
            }
            // The entry is removed even when it was absent, which is harmless. The notifyAll runs
            // after removal, so any thread woken by it sees the device gone.
            sServers.remove(key);
            sLock.notifyAll();
        }
    }

    /**
     * Tied to one client callback binder. When that client dies, it releases the session the
     * client opened, using the device key and service id captured in open.
     */
    private static class ServiceDeathRecipient implements IBinder.DeathRecipient {
        private int deviceKey;
        private int serviceId;
        private IUVCServiceCallback callback;
        private IUVCService.Stub binderStub;

        public ServiceDeathRecipient(int deviceKey, int serviceId,
                                     IUVCServiceCallback callback, IUVCService.Stub binderStub) {
            this.deviceKey = deviceKey;
            this.serviceId = serviceId;
            this.callback = callback;
            this.binderStub = binderStub;
        }

        @Override
        public void binderDied() {
            LogUtil.e("UVCService", "camera client binderDied");
            // unlink to death
            if (callback != null) {
                try {
                    // Unlinks before releasing so that this recipient is not kept linked, and any
                    // failure is only logged so the release below still runs.
                    callback.asBinder().unlinkToDeath(this, 0);
                } catch (Exception e) {
                    LogUtil.e("UVCService", e);
                }
            }

            if (binderStub != null) {
                try {
                    // Goes through the stub's release, which queues the server teardown and
                    // removes this recipient and its callback from the service maps.
                    binderStub.release(deviceKey, serviceId);
                } catch (Exception e) {
                    LogUtil.e("UVCService", e);
                }
            }
        }
    }
}
