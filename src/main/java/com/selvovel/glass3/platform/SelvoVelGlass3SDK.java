/*
 * Coordinates use of the glasses between apps and a bound platform service, as a process-wide
 * singleton. init checks permissions, registers a MutexReceiver, starts a service thread that
 * waits on searchLock, and broadcasts a search; if onOccupied is not called within 1500 ms, the
 * thread binds the service through ServiceConnectionManager. Once the service reports connected, a
 * USBMonitor is created whose callbacks forward attach, connect and disconnect to the
 * IPlatformServiceAIDL binder. Connected devices live in a map keyed by USBMonitor.getDeviceKey,
 * and every listener callback is posted to the main thread. destroy undoes init and clears the
 * listeners.
 */
package com.selvovel.glass3.platform;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.ParameterHolder;
import com.selvovel.glass3.library.usb.DeviceFilter;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glass3.platform.interfaces.ICheckGlxssResource;
import com.selvovel.glass3.platform.receiver.MutexReceiver;
import com.selvovel.glass3.platform.utils.SelvoVelApplication;
import com.selvovel.glass3.platform.utils.PropertiesUtils;
import com.selvovel.glxss.common.exception.NativeCrashCollection;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.StringUtil;
import com.selvovel.support.easypermissions.EasyPermissions;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ICheckGlxssResource supplies onOccupied; init hands this object to MutexReceiver, which is
 * registered for the searching and USB_USED actions.
 */
public class SelvoVelGlass3SDK implements ICheckGlxssResource {
    private static final String TAG = SelvoVelGlass3SDK.class.getSimpleName();

    private Context context;


    /**
     * Binder proxy for the platform service, assigned when the connection listener sees the
     * connected state; every use in this class checks it for null first.
     */
    private IPlatformServiceAIDL platformService;
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile SelvoVelGlass3SDK instance;
    /**
     * All ConnectionStatusListener callbacks are posted here, so listeners always run on the UI
     * thread whatever thread raised the event.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the main thread iterate while other threads register or remove listeners;
     * adding the same listener twice is ignored.
     */
    private Set<ConnectionStatusListener> connectionListeners = new CopyOnWriteArraySet<>();


    /**
     * Keyed by USBMonitor.getDeviceKey; filled in onDeviceConnected, pruned by
     * removeDisconnectedDevices and notifyDeviceDisconnected, and emptied by releaseDevices.
     */
    private Map<Integer, IGlass3Device> devices = new ConcurrentHashMap<>();
    private USBMonitor usbMonitor;
    /**
     * Set by onOccupied and cleared by init and every sendSearchingBroadcast; while true, the
     * service thread does not bind, propertyChange ignores events and onAttach reports code 5.
     */
    private boolean occupied = false;
    /**
     * Guarded by the SelvoVelGlass3SDK.class lock in onOccupied, so the occupied dialog and code 5
     * come at most once while this flag stays true; nothing in this class clears it.
     */
    boolean dialogShown = false;
    private Object occupiedLock = new Object();
    /**
     * Makes repeat init calls return right after the permission checks, until releaseResources
     * clears it.
     */
    private boolean receiverRegistered = false;
    /**
     * Runs on the "ScheduleDetectSDK" thread; carries the delayed searchLock wake-ups and the
     * searchRunnable retries.
     */
    private Handler workHandler = null;
    /**
     * The service thread waits on this monitor; the runnable that sendSearchingBroadcast posts
     * 1500 ms later notifies it.
     */
    private Object searchLock = new Object();
    private Thread serviceThread;
    private MutexReceiver mutexReceiver;
    /**
     * Cached so propertyChange can push it to the service once the binder is obtained.
     */
    private String mdmPackageName = null;

    /**
     * The HandlerThread lives as long as the singleton; destroy only removes searchRunnable from
     * its queue and does not quit it.
     */
    private SelvoVelGlass3SDK() {
        HandlerThread ht = new HandlerThread("ScheduleDetectSDK");
        ht.start();

        workHandler = new Handler(ht.getLooper());
    }

    /**
     * Lazily creates the singleton; the second null check inside the class lock stops two racing
     * threads from both constructing one.
     */
    public static SelvoVelGlass3SDK getInstance() {
        if (instance == null) {
            synchronized (SelvoVelGlass3SDK.class) {
                if (instance == null) {
                    instance = new SelvoVelGlass3SDK();
                }
            }
        }
        return instance;
    }

    /**
     * 销毁展示管资源，要在主线程调用
     */
    public void destroy() {
        LogUtil.w(TAG, "Destroy SelvoVel service");
        // Cancels a pending retry first, so a queued search cannot start another bind after
        // teardown.
        try {
            if (null != workHandler) {
                workHandler.removeCallbacks(searchRunnable);
            }
        } catch (Exception e) {

        }
        // The interrupt makes searchLock.wait throw InterruptedException, which breaks the service
        // thread's loop; nulling the field lets a later init start a fresh thread.
        if (serviceThread != null && !serviceThread.isInterrupted()) {
            serviceThread.interrupt();
            serviceThread = null;
        }
        try {
            //关闭LLVision服务
            if (null != context) {
                SelvoVelApplication.getInstance().destroyApplication(context);
                ServiceConnectionManager.getInstance().destroy();
                ClientFactory.getInstance().release();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
        // releaseResources needs the context that registered the receiver; when init never ran,
        // context is null and there is nothing to release.
        if (null != context) {
            releaseResources(context);
        }
        clearConnectionListeners();
        // Cleared last so the next init can set it again; the dialogs and ServiceConnectionManager
        // depend on it.
        GodApplicationHolder.sContext = null;
    }

    /**
     * 获得客户端，在主线程调用
     *
     * @return 返回对应的client
     */
    public IBaseClient getGlass3Client(@IGlass3Device.Glass3DeviceClient int clientType) throws GlassException {
        // Code 6 is thrown whenever ServiceConnectionManager reports no bound service, before any
        // client is built.
        if (!isServiceConnected()) {
            throw new GlassException(context, 6);
        }
        IBaseClient client = null;
        ParameterHolder parameterHolder = null;
        // Maps the public client constant to a ClientType; a value outside these five cases leaves
        // parameterHolder null and leads to GlassException code 7.
        switch (clientType) {
            case IGlass3Device.Glass3DeviceClient.CAMERA:
                parameterHolder = new ParameterHolder(IBaseClient.ClientType.CAMERA);
                break;
            case IGlass3Device.Glass3DeviceClient.LCD:
                parameterHolder = new ParameterHolder(IBaseClient.ClientType.LCD);
                break;
            case IGlass3Device.Glass3DeviceClient.SENSOR:
                parameterHolder = new ParameterHolder(IBaseClient.ClientType.SENSOR);
                break;
            case IGlass3Device.Glass3DeviceClient.KEY:
                parameterHolder = new ParameterHolder(IBaseClient.ClientType.KEY);
                break;
            case IGlass3Device.Glass3DeviceClient.AI:
                parameterHolder = new ParameterHolder(IBaseClient.ClientType.AI);
                break;
        }
        try {
            if (null != parameterHolder) {
                client = ClientFactory.getInstance().createClient(parameterHolder);
            } else {
                throw new GlassException(context, 7);
            }
        } catch (GlassException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
        return client;
    }

    /**
     * 获得已接入的Glss3设备列表
     *
     * @return 已接入的Glss3设备列表
     */
    public List<IGlass3Device> getGlass3DeviceList() throws GlassException {
        if (!isServiceConnected()) {
            throw new GlassException(context, 6);
        }
        // Drops entries whose USB device has lost permission, then copies the values into a new
        // list, so the caller's changes never reach the map.
        removeDisconnectedDevices();//删除已经断开的
        List<IGlass3Device> list = new ArrayList<>();
        for (Map.Entry<Integer, IGlass3Device> entry : devices.entrySet()) {
            list.add(entry.getValue());
        }
        return list;
    }


    /**
     * synchronized so two concurrent init calls cannot both register a receiver or start a service
     * thread.
     */
    public synchronized void init(Context context, ConnectionStatusListener listener) {
        // The application context is kept rather than the caller's, so an activity passed in is
        // never held by the singleton.
        this.context = context.getApplicationContext();
        this.context.getSharedPreferences("SELVOVEL_GLXSS", Context.MODE_PRIVATE);
        String path = this.context.getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "/native_error_log/app";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        NativeCrashCollection.getInstance().crashCollectionInit(path);

        // Only the first caller sets sContext; later inits keep the existing one until destroy
        // clears it.
        if (null == GodApplicationHolder.sContext) {
            GodApplicationHolder.sContext = context.getApplicationContext();
        }


        final Context tmpContext = context instanceof Application ? context : context.getApplicationContext();
        // The listener is added before the permission checks so it receives the onError codes 1, 2
        // or 3 posted when a check fails.
        registerConnectionListener(listener);

        // Each failed check reports its code and returns before any receiver or thread is set up,
        // so init can simply be called again once the permission is granted.
        if (!EasyPermissions.hasPermissions(tmpContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            reportErrorCode(1);
            return;
        }

        if (!EasyPermissions.hasPermissions(tmpContext, Manifest.permission.RECORD_AUDIO)) {
            reportErrorCode(2);
            return;
        }

        if (!Settings.canDrawOverlays(tmpContext)) {
            reportErrorCode(3);
            return;
        }
        // A second init with all permissions granted still registers its listener above, but stops
        // here without another search.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        // occupied is cleared before the receiver starts listening, so a claim left over from
        // earlier cannot block this search.
        if (null == mutexReceiver) {
            occupied = false;
            mutexReceiver = new MutexReceiver(context.getApplicationContext(), this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selvovel.glass3.platform.receiver.searching");
            intentFilter.addAction("com.selvovel.glass3.platform.receiver.USB_USED");
            tmpContext.registerReceiver(mutexReceiver, intentFilter);
        }
        if (serviceThread == null) {
            // Loops until interrupted: each wake-up on searchLock checks occupied, and if no other
            // app has claimed the device it cancels pending retries and binds the service on this
            // thread.
            serviceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (Thread.interrupted() == false) {
                        synchronized (searchLock) {
                            try {
                                searchLock.wait();
                                LogUtil.i(getTag(), "Was occupied？" + occupied);
                            } catch (InterruptedException e) {
                                break;
                            }
                            if (!occupied) {
                                workHandler.removeCallbacks(searchRunnable);
                                initServiceConnection(SelvoVelGlass3SDK.this.context);
                                Thread.interrupted();
                            }
                        }
                    }
                }
            });
            // 10 is Thread.MAX_PRIORITY.
            serviceThread.setPriority(10);
            serviceThread.start();
        }
        // Announces this app and schedules the searchLock wake-up 1500 ms later, which lets the
        // service thread bind.
        sendSearchingBroadcast();
    }


    /**
     * Delegates to ServiceConnectionManager; getGlass3Client and getGlass3DeviceList use it as
     * their precondition.
     */
    public boolean isServiceConnected() {
        return ServiceConnectionManager.getInstance().isServiceConnected();
    }


    @Override
    public void onOccupied(String appName) {
        // Set before anything else, so the service thread, propertyChange and onAttach back off at
        // once.
        occupied = true;
        synchronized (occupiedLock) {
            occupiedLock.notify();
        }
        // Retry cycle: the pending retry is cancelled and a new one is queued 3000 ms after the
        // dialog step. For example, onOccupied at 0 ms leads to a broadcast at 3000 ms that clears
        // occupied and a wake-up at 4500 ms that binds, unless onOccupied is called again in
        // between.
        workHandler.removeCallbacks(searchRunnable);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SelvoVelGlass3SDK.class) {
                    if (!dialogShown) {
                        dialogShown = true;
                        Intent intent = new Intent(GodApplicationHolder.sContext, ConnectDialogActivity.class);
                        // ConnectDialogActivity receives 103 under update_frimware together with
                        // the name of the app holding the device.
                        intent.putExtra("update_frimware", 103);
                        intent.putExtra("app_name", appName);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        GodApplicationHolder.sContext.startActivity(intent);
                        reportErrorCode(5);
                    }
                }
                workHandler.postDelayed(searchRunnable, 3000);
            }
        });
    }

    /**
     * 注册连接状态监听器，在UI线程调用
     */
    public boolean registerConnectionListener(ConnectionStatusListener listener) {
        // Returns false for a null listener or one already registered.
        if (connectionListeners != null && listener != null) {
            return connectionListeners.add(listener);
        }
        return false;
    }

    public void setMdmPackageName(String mdmPackageName) {
        // Stored first so that, if the binder is not alive yet, propertyChange pushes it after
        // binding; a RemoteException is only logged.
        this.mdmPackageName = mdmPackageName;
        try {
            if (null != platformService && platformService.asBinder().isBinderAlive()) {
                platformService.setMdmPackageName(this.mdmPackageName);
            }
        } catch (RemoteException e) {
            LogUtil.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * 删除连接状态监听器，在UI线程调用
     */
    public boolean unRegisterConnectionListener(ConnectionStatusListener listener) {
        // Returns false for null or unknown listeners, leaving the set unchanged.
        if (connectionListeners != null && listener != null && connectionListeners.contains(listener)) {
            return connectionListeners.remove(listener);
        }
        return false;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Each listener gets its own fresh device list; a GlassException, when the service is not
     * connected at post time, is logged and that listener is skipped.
     */
    private void notifyServiceConnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListeners != null) {
                    for (ConnectionStatusListener listener : connectionListeners) {
                        try {
                            listener.onServiceConnected(getGlass3DeviceList());
                        } catch (GlassException e) {
                            LogUtil.e(getTag(), e.getMessage(), e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called when the service reports disconnected: every device is released and the map emptied
     * before listeners are told, so getGlass3DeviceList no longer returns stale devices.
     */
    private void releaseDevices() {
        for (int deviceKey : devices.keySet()) {
            devices.get(deviceKey).release();
        }
        devices.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListeners != null) {
                    for (ConnectionStatusListener listener : connectionListeners) {
                        listener.onServiceDisconnected();
                    }
                }
            }
        });
    }

    /**
     * The delayed notify is queued before the broadcast goes out, so replies that arrive in those
     * 1500 ms can set occupied through onOccupied and keep the service thread from binding.
     */
    private void sendSearchingBroadcast() {
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (searchLock) {
                    searchLock.notify();
                }
            }
        }, 1500);
        occupied = false;
        Intent intent = new Intent();
        intent.setAction("com.selvovel.glass3.platform.receiver.searching");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("app_name", MutexReceiver.getAppName(context));
        context.sendBroadcast(intent);
    }

    /**
     * A single shared instance so removeCallbacks in destroy, onOccupied and the service thread
     * can cancel a pending retry.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            sendSearchingBroadcast();
        }
    };

    /**
     * Runs on the service thread. applicationInit runs in both branches, but the connection
     * listener is registered only while the service is still unbound.
     */
    private void initServiceConnection(final Context appContext) {

        final Context context = appContext.getApplicationContext();

        ServiceConnectionManager.getInstance().init(GodApplicationHolder.sContext);
        if (SelvoVelGlass3SDK.getInstance().isServiceConnected()) {
            SelvoVelApplication.getInstance().applicationInit(context);
        } else {
            SelvoVelApplication.getInstance().applicationInit(context);
            ServiceConnectionManager.getInstance().registerServiceConnectListener(new IServiceConnectListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Connection changes are ignored while another app holds the device, so no USB
                    // monitor or device list is touched then.
                    if (occupied) {
                        return;
                    }
                    // The USB monitor is created on the first connection event only, filtered by
                    // the selvovel_device_filter resource, and kept until releaseResources.
                    if (null == usbMonitor) {
                        usbMonitor = new USBMonitor(context, deviceConnectListener);
                        usbMonitor.setDeviceFilter(DeviceFilter.getDeviceFilters(context, R.xml.selvovel_device_filter));
                        usbMonitor.register();
                    }
                    try {
                        // The event carries Booleans; any failure in this block, including a cast
                        // error, is only logged.
                        boolean old = (boolean) evt.getOldValue();
                        boolean now = (boolean) evt.getNewValue();
                        // On connect, the binder from getService(1) becomes platformService, a
                        // cached MDM package name is resent, stale devices are pruned, and
                        // listeners are notified.
                        if (now) {
                            IBinder mPlatformService = ServiceConnectionManager.getInstance().getService(1);
                            if (null != mPlatformService) {
                                platformService = IPlatformServiceAIDL.Stub.asInterface(mPlatformService);
                                if (null != mdmPackageName) {
                                    setMdmPackageName(mdmPackageName);
                                }
                            }
                            removeDisconnectedDevices();
                            notifyServiceConnected();
                        } else {
                            releaseDevices();
                        }
                    } catch (Exception e) {
                        LogUtil.e(getTag(), e);
                    }

                }
            });
        }
    }

    private void clearConnectionListeners() {
        if (null != connectionListeners)
            connectionListeners.clear();
    }

    /**
     * A device absent from the map is built just for the callback, so listeners always receive an
     * object; it is released before listeners run and removed from the map afterwards.
     */
    private void notifyDeviceDisconnected(UsbDevice usbDevice) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListeners != null) {
                    IGlass3Device device = findDevice(usbDevice);
                    if (device == null) {
                        device = new Glass3Device.Builder(context, usbDevice).build();
                    }
                    device.release();
                    for (ConnectionStatusListener listener : connectionListeners) {
                        listener.onDeviceDisconnect(device);
                    }
                    devices.remove(USBMonitor.getDeviceKey(usbDevice));
                }
            }
        });
    }

    /**
     * Only devices USBMonitor still lists are checked; a listed device without permission loses
     * its map entry, and entries for unlisted devices stay.
     */
    private void removeDisconnectedDevices() {
        if (null != usbMonitor) {
            List<UsbDevice> usbDeviceList = usbMonitor.getDeviceList();
            for (UsbDevice deviceKey : usbDeviceList) {
                int key = USBMonitor.getDeviceKey(deviceKey);
                if (usbMonitor.hasPermission(deviceKey)) {
                    //存在
                } else {
                    //不存在
                    if (devices.containsKey(key)) {
                        devices.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Acts only if init got past its checks; the monitor is unregistered, destroyed and nulled so
     * the next connection event creates a new one.
     */
    private void releaseResources(Context context) {
        if (receiverRegistered) {
            receiverRegistered = false;
            if (null != mutexReceiver) {
                context.unregisterReceiver(mutexReceiver);
                mutexReceiver = null;
            }
            if (null != usbMonitor) {
                usbMonitor.unregister();
                usbMonitor.destroy();
                usbMonitor = null;
            }
        }
    }

    /**
     * The lookup happens when the runnable runs, so listeners get null if the device left the map
     * between the post and the run.
     */
    private void notifyDeviceConnected(UsbDevice usbDevice) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListeners != null) {
                    IGlass3Device device = findDevice(usbDevice);
                    for (ConnectionStatusListener listener : connectionListeners) {
                        listener.onDeviceConnect(device);
                    }
                }
            }
        });
    }

    /**
     * Returns null when no entry exists under the device's key.
     */
    @Nullable
    private IGlass3Device findDevice(UsbDevice usbDevice) {
        IGlass3Device device = null;
        if (devices.containsKey(USBMonitor.getDeviceKey(usbDevice))) {
            device = devices.get(USBMonitor.getDeviceKey(usbDevice));
        }
        return device;
    }

    /**
     * Falls back to sContext when init has not stored a context; with neither, nothing is
     * reported.
     */
    private void reportErrorCode(final int code) {
        Context context = this.context;
        if (null == context) {
            context = GodApplicationHolder.sContext;
        }
        if (null != context) {
            String message = ErrorCode.getErrorMessage(context, code);
            notifyError(code, message);
        }
    }

    /**
     * Listeners receive "Error code : " plus the code, e.g. "Error code : 4", unless message is
     * empty and a context is available, in which case the ErrorCode text for that code is sent.
     */
    private void notifyError(final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListeners != null) {
                    String errorMessage = "Error code : " + code;
                    if (StringUtil.isEmpty(message)) {
                        Context tmp = context != null ? context : GodApplicationHolder.sContext;
                        if (null == GodApplicationHolder.sContext) {
                            GodApplicationHolder.sContext = context.getApplicationContext();
                        }
                        if (null != tmp) {
                            errorMessage = ErrorCode.getErrorMessage(tmp, code);
                        }
                    }
                    for (ConnectionStatusListener listener : connectionListeners) {
                        listener.onError(code, errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Receives USBMonitor events and turns them into platform service calls and listener
     * notifications.
     */
    private final USBMonitor.OnDeviceConnectListener deviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        // Cleared on detach; onAttach returns early only while it is already true.
        AtomicBoolean attached = new AtomicBoolean(false);

        @Override
        public void onAttach(UsbDevice device) {
            LogUtil.i(getTag(), "onAttach....");
            boolean wasAttached = attached.get();
            if (wasAttached) {
                attached.set(true);
                return;
            }
            // When not occupied, the attach is forwarded with wasAttached whether or not
            // permission exists, binder errors are ignored, and permission is always requested
            // afterwards; when occupied, code 5 is reported instead.
            if (!occupied) {
                boolean hasPermission = usbMonitor.hasPermission(device);
                try {
                    if (!hasPermission) {
                        if (null != platformService) {
                            platformService.onAttach(device, wasAttached);
                        }
                    } else {
                        if (null != platformService) {
                            platformService.onAttach(device, wasAttached);
                        }
                    }
                } catch (Exception e) {
                }

                usbMonitor.requestPermission(device, false);
            } else {
                reportErrorCode(5);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            attached.set(false);
        }

        @Override
        public void onConnect(final UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // Without USB permission, code 4 is reported and nothing else happens; with it, the
            // dialog activity starts with no extras and the service is asked to connect.
            if (usbMonitor.hasPermission(device)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GodApplicationHolder.sContext, ConnectDialogActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        GodApplicationHolder.sContext.startActivity(intent);
                    }
                });

                if (null != platformService) {
                    try {
                        LogUtil.i(getTag(), "process app do onConnect");
                        platformService.onConnect(device, new IDeviceConnectListener.Stub() {
                            @Override
                            public void onDeviceConnected(long deviceId) {
                                // Runs when the service calls back through the binder stub; an
                                // existing map entry is reused, so reconnecting the same key keeps
                                // one IGlass3Device.
                                final int key = USBMonitor.getDeviceKey(device);
                                IGlass3Device iDevice = devices.get(key);
                                if (null == iDevice) {
                                    iDevice = new Glass3Device.Builder(context, device).build();
                                    devices.put(key, iDevice);
                                }

                                int productId = device.getProductId();
                                // The firmware check runs only for this vendor ID and these
                                // product IDs, the same IDs checkFirmwareUpdate has property keys
                                // for.
                                if (11785 == device.getVendorId() && (49 == productId || 81 == productId || 97 == productId || 113 == productId || 129 == productId)) {
                                    checkFirmwareUpdate(deviceId, productId);
                                }

                                // Notified after the map insert so findDevice in the posted
                                // runnable finds the device.
                                notifyDeviceConnected(device);
                            }

                            @Override
                            public void onDeviceConnectedEorr(int code) {
                                // Error codes from the service are reported to listeners as they
                                // are, through the ErrorCode lookup.
                                reportErrorCode(code);
                            }
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    reportErrorCode(6);
                }
            } else {
                reportErrorCode(4);
            }
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            LogUtil.i(getTag(), "OnDeviceConnectListener#onDisconnect:" + device);
            int productId = device.getProductId();
            // The service is told about every disconnect, but listeners hear only about the listed
            // product IDs, which add 65 to the firmware-checked ones.
            if (null != platformService) {
                try {
                    platformService.onDisconnect(device);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (productId == 65 || productId == 49 || productId == 81 || productId == 97 || productId == 113 || productId == 129) {
                notifyDeviceDisconnected(device);
            }
        }

        @Override
        public void onCancel(final UsbDevice device) {
            LogUtil.i(getTag(), "OnDeviceConnectListener#onCancel:");
            // The message is not empty, so notifyError passes listeners "Error code : 4".
            notifyError(4, "Device not permission deviceName="+ device.getDeviceName() + " productName = " + device.getProductName());
        }
    };

    /**
     * Picks a properties file and key by product ID; any other ID, or a missing or empty value,
     * logs and returns. Example: for product 97, FirmwareVersionG30 of "120" with deviceId 110
     * gives 120 > 110, so the dialog opens with 102, deviceID and productID. deviceId 0 never
     * prompts, and a non-numeric version makes Long.valueOf throw NumberFormatException.
     */
    private void checkFirmwareUpdate(long deviceId, int productId) {

        String fwVersion = null;
        //获得本地最新的固件版本
        if (productId == 49) {
            Properties properties = PropertiesUtils.getProperties(context.getApplicationContext() , 49);
            fwVersion = properties.getProperty("FirmwareVersionR10");
        }
        if (productId == 81) {
            Properties properties = PropertiesUtils.getProperties(context.getApplicationContext(), 81);
            fwVersion = properties.getProperty("FirmwareVersionG26X");
        }
        if (productId == 97) {
            Properties properties = PropertiesUtils.getProperties(context.getApplicationContext() , 97);
            fwVersion = properties.getProperty("FirmwareVersionG30");
        }
        if (productId == 113) {
            Properties properties = PropertiesUtils.getProperties(context.getApplicationContext() , 113);
            fwVersion = properties.getProperty("FirmwareVersionG40");
        }
        if (productId == 129) {
            Properties properties = PropertiesUtils.getProperties(context.getApplicationContext() , 129);
            fwVersion = properties.getProperty("FirmwareVersionG40A");
        }
        if (TextUtils.isEmpty(fwVersion)) {
            LogUtil.e(TAG, "No obtain firmware version");
            return;
        }

        long newFwVersion = Long.valueOf(fwVersion);

        if (deviceId != 0 && newFwVersion > deviceId) {//需要升级
            LogUtil.i(TAG, "需要升级，当前：" + deviceId+","+fwVersion);
            Intent intent = new Intent(context, ConnectDialogActivity.class);
            intent.putExtra("update_frimware", 102);
            intent.putExtra("deviceID", deviceId);
            intent.putExtra("productID", productId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
