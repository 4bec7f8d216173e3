/*
 * Bound Android service that watches USB devices and drives their connection, initialisation and
 * firmware upgrades. onCreate builds a handler thread and the USB monitor. The binder posts
 * connect and detach tasks onto that handler, and the connect task calls back into the init and
 * download methods here. Those methods register CommandProxy or Boot objects by device key, then
 * poll or flash on a single-thread executor, an update thread or the sensor hub thread, reporting
 * through AIDL listeners. The package-private fields are state shared between the stub, the
 * connect task and these workers, and the detach task resets it.
 */
package com.selvovel.glass3.platform.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.audio.AudioManager;
import com.selvovel.glass3.library.boot.Boot;
import com.selvovel.glass3.library.boot.BootForceDownLoadManager;
import com.selvovel.glass3.library.boot.BootManager;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glass3.library.proxy.CommandProxy;
import com.selvovel.glass3.library.proxy.CommandProxyManager;
import com.selvovel.glass3.library.usb.DeviceFilter;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glass3.library.usb.USBUtils;
import com.selvovel.glass3.platform.ConnectDialogActivity;
import com.selvovel.glass3.platform.IDeviceConnectListener;
import com.selvovel.glass3.platform.IPlatformServiceAIDL;
import com.selvovel.glass3.platform.ISensorHubUpgradeListener;
import com.selvovel.glass3.platform.IUpdateFirmWareListener;
import com.selvovel.glass3.platform.R;
import com.selvovel.glass3.platform.utils.Constacts;
import com.selvovel.glass3.platform.utils.PropertiesUtils;
import com.selvovel.glass3.platform.utils.UpdateThread;
import com.selvovel.glxss.common.exception.NativeCrashCollection;
import com.selvovel.glxss.common.service.BaseService;
import com.selvovel.glxss.common.utils.FileUtil;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.support.uvc.utils.BuildCheck;
import com.selvovel.support.uvc.utils.HandlerThreadHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SelvoVelPlatformService extends BaseService {

    private static final String TAG = SelvoVelPlatformService.class.getSimpleName();
    /**
     * Created lazily by ensureExecutor and shut down by both the detach task and onDestroy, so
     * each connection starts a fresh pool.
     */
    private ThreadPoolExecutor executor;
    /**
     * Thread that reports sensor hub progress; startSensorHubUpgrade replaces it, and
     * stopSensorHubThread interrupts and clears it.
     */
    private Thread sensorHubThread;
    /**
     * Last state and progress read from the device during a sensor hub transfer; progress 100 at
     * the end of the loop counts as success.
     */
    private int sensorHubStatus, sensorHubProgress;
    public static final int TIME_DELAY = 1000;
    USBMonitor usbMonitor;
    HandlerThreadHandler handler;
    Runnable pendingDetachTask;
    ISensorHubUpgradeListener sensorHubListener;
    /**
     * Open control blocks keyed by device key, added by DeviceConnectTask and closed and removed
     * by the detach task.
     */
    SparseArray<USBMonitor.UsbControlBlock> usbControlBlocks = new SparseArray<USBMonitor.UsbControlBlock>();
    /**
     * Round counter shared by the init workers. Their loops stop once it reaches 6, and the worker
     * thread's interrupt override sets it to 7 so the loop ends after the current round.
     */
    private int connectRetries = 0;
    /**
     * Ids of the last connected device. DeviceConnectTask sets them and detach resets them to 0;
     * updateFirmWare picks its path by productId.
     */
    int productId = 0;
    int vendorId;
    /**
     * Counts consecutive failed force downloads. downloadMx2Firmware reports error 12 only on the
     * second failure in a row, and ConnectListenerProxy resets the counter after each forwarded
     * callback.
     */
    int forceDownloadFailures = 0;
    /**
     * Taken from the mdm argument of onAttach; when it is true, initR10Device reboots the device
     * instead of polling it.
     */
    boolean needReboot = false;
    IUpdateFirmWareListener firmwareListener;
    UpdateThread firmwareUpdateThread;
    /**
     * True once a bootloader entry has been requested. It suppresses the unplug dialog in
     * onDettach and is cleared when the update thread reports its code.
     */
    boolean updating = false;

    private IPlatformServiceAIDL.Stub binder = new PlatformServiceStub(this);

    /**
     * Suffix counter that gives each sensor hub thread a distinct name.
     */
    AtomicInteger threadCounter = new AtomicInteger(1);

    // 记录SensorHub的升级启示时间
    private long upgradeStartTime = 0;

    /**
     * A thread already interrupted stays referenced, and once the field is null a further call
     * only logs.
     */
    final void stopSensorHubThread() {
        boolean needStop = (sensorHubThread != null && !sensorHubThread.isInterrupted());
        LogUtil.d(TAG, "Need to stop SensorHubThread?" + needStop);
        if (needStop) {
            sensorHubThread.interrupt();
            sensorHubThread = null;
        }
    }

    // USB设备监控
    private final USBMonitor.OnDeviceConnectListener usbConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice usbDevice) {
        }

        // Runs on every unplug seen by the monitor. If the product id is 114 or 130 and a firmware
        // listener is alive, the listener gets error 9 and is dropped even if that call throws.
        // The factory_config preferences are then cleared with a synchronous commit, and the
        // first-permission flag is reset.
        @Override
        public void onDettach(UsbDevice device) {

            int productID = device.getProductId();
            if ((productID == 114 || productID == 130) && firmwareListener != null && firmwareListener.asBinder().isBinderAlive()) {
                try {
                    firmwareListener.onError(9);
                } catch (RemoteException e) {
                } finally {
                    firmwareListener = null;
                }
            }

            SelvoVelPlatformService.this.getSharedPreferences("factory_config", Context.MODE_PRIVATE).edit().clear().commit();
            USBMonitor.sFirstRequestPermission = false;
            // The unplug dialog opens only for the listed product ids and only while no update is
            // flagged. It needs FLAG_ACTIVITY_NEW_TASK because it is started from a service
            // context.
            if (!updating && (productID == 65 || productID == 49 || productID == 81
                    || productID == 97 || productID == 113 || productID == 129)) {
                Intent startIntent = new Intent(getApplicationContext(), ConnectDialogActivity.class);
                startIntent.putExtra("update_frimware", Constacts.UNPLUG_DEVICE);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(startIntent);
                LogUtil.i(TAG, "OnDeviceConnectListener#onDettach:" + device);
            }
        }

        @Override
        public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock,
                              boolean b) {

        }

        @Override
        public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock) {

        }

        @Override
        public void onCancel(UsbDevice usbDevice) {

        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The handler and monitor must exist before binder calls arrive: the stub checks handler
        // for null, and DeviceConnectTask opens devices through usbMonitor.
        super.onCreate();
        GodApplicationHolder.sContext = getApplicationContext();
        handler = HandlerThreadHandler.createHandler(TAG);
        usbMonitor = new USBMonitor(getApplicationContext(), usbConnectListener);
        usbMonitor.setDeviceFilter(DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.selvovel_device_filter));
        usbMonitor.register();


        // The native crash folder sits under the app's external files directory and is created
        // before its path is handed to the crash collector.
        String path = getApplication().getExternalFilesDir(null).getAbsolutePath() + File.separator + "/native_error_log/selvovel";
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();
        }

        NativeCrashCollection.getInstance().crashCollectionInit(path);
    }

    @Override
    public synchronized void onDestroy() {
        // handler is set to null at the end, which makes later release and onConnect calls log and
        // return instead of posting work.
        USBMonitor.sFirstRequestPermission = false;
        super.onDestroy();
        AudioManager.getInstance().destroy();

        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }

        if (handler != null) {
            // Quitting the looper ends the handler thread, and runnables still queued there never
            // run.
            handler.getLooper().quit();
            handler = null;
        }

    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * 启动一个将设备初始化到RAM环境下的线程
     */
    final void initRamDevice(final USBMonitor.UsbControlBlock block, final UsbDevice device, final IDeviceConnectListener listener) {
        // The command proxy is registered under the device key and read back; polling starts only
        // if it reports itself initialised, otherwise the failure is only logged.
        CommandProxyManager.getInstance().addCommandProxy(block.getVenderId(), block.getProductId(),
                block.getFileDescriptor(), block.getBusNum(),
                block.getDevNum(), USBUtils.getUSBFSName(block), USBMonitor.getDeviceKey(device));
        final CommandProxy proxy = CommandProxyManager.getInstance().getCommandProxy(USBMonitor.getDeviceKey(device));
        if (proxy != null && proxy.isInit()) {
            ensureExecutor("InitialG26Device", 1);
            connectRetries = 0;
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    FirmwareInfo info = null;
                    // Each round sleeps 1 s and then asks for firmware info, so at most six
                    // requests are made. An interrupt from shutdownNow sets connectRetries to 7
                    // through the thread override, which ends the loop after the current request.
                    while (connectRetries < 6) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            try {
                                listener.onDeviceConnectedEorr(4);
                            } catch (RemoteException ee) {
                                LogUtil.e(TAG, e);
                            }
                        }
                        info = proxy.syncFirmwareInfo();
                        if (info != null) {
                            break;
                        }
                        connectRetries++;
                    }

                    try {
                        if (info != null) {
                            File crashLogFile;
                            // On Android Q and later the crash folder is in the app's external
                            // files directory. Earlier versions use a shared path chosen by
                            // product id, and ids other than 81 and 97 use the first path.
                            if (BuildCheck.isAndroidQ()) {
                                crashLogFile = new File(getApplication().getExternalFilesDir(null).getAbsolutePath() + File.separator + "crash");
                            } else {
                                crashLogFile = new File(Constacts.EXTERNAL_DIR_R10_CRASH);
                                if (device.getProductId() == 49) {
                                    crashLogFile = new File(Constacts.EXTERNAL_DIR_R10_CRASH);
                                }
                                if (device.getProductId() == 81) {
                                    crashLogFile = new File(Constacts.EXTERNAL_DIR_G26X_CRASH);
                                }
                                if (device.getProductId() == 97) {
                                    crashLogFile = new File(Constacts.EXTERNAL_DIR_G30_CRASH);
                                }
                            }
                            if (!crashLogFile.exists()) {
                                crashLogFile.mkdirs();
                            }
                            listener.onDeviceConnected(info.version);
                        } else {
                            listener.onDeviceConnectedEorr(4);
                        }
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, e);
                    }
                }
            });
        } else {
            LogUtil.e(TAG, "command is null");
        }
    }

    /**
     * 启动一个强制升级设备固件的进程
     */
    final void downloadMx2Firmware(final USBMonitor.UsbControlBlock block, final UsbDevice device, final IDeviceConnectListener listener) {
        // The force-download dialog, code 104, opens before the boot object is even checked.
        Intent startIntent = new Intent(getApplicationContext(), ConnectDialogActivity.class);
        startIntent.putExtra("update_frimware", 104);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(startIntent);

        // The boot object is registered with the force-download manager under the device key, and
        // the detach task removes it again.
        BootForceDownLoadManager.getInstance().addBoot(block.getVenderId(), block.getProductId(),
                block.getFileDescriptor(), block.getBusNum(), block.getDevNum(), USBUtils.getUSBFSName(block),
                USBMonitor.getDeviceKey(device));
        final Boot boot = BootForceDownLoadManager.getInstance().getBoot(USBMonitor.getDeviceKey(device));
        try {
            if (boot != null && boot.bootIsInited()) {
                String firmwareName;
                // The name comes from the FirmwareNameG26 property for this product. A missing
                // name gives error 8, and a failed copy from assets gives error 9.
                firmwareName = PropertiesUtils.getProperties(getApplicationContext(), device.getProductId()).getProperty("FirmwareNameG26");
                if (TextUtils.isEmpty(firmwareName)) {
                    listener.onDeviceConnectedEorr(8);
                    return;
                }
                if (!copyFirmwareFile(firmwareName)) {
                    listener.onDeviceConnectedEorr(9);
                    return;
                }

                // Flashes the copy under the external files image folder, which is why
                // copyFirmwareFile must succeed first.
                int ret = boot.bootForceDownloaderDownload(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator
                        + "image" + File.separator + firmwareName, null);
                if (ret != 0) {
                    LogUtil.e(TAG, "Download firmware code = " + ret);

                    // A first failure only increments the counter; a second failure in a row
                    // reports error 12 and resets it. For example, two failing attempts go 0 to 1,
                    // then error 12 and back to 0.
                    if (forceDownloadFailures > 0) {
                        listener.onDeviceConnectedEorr(12);
                        forceDownloadFailures = 0;
                    } else {
                        forceDownloadFailures++;
                    }
                } else {
                    forceDownloadFailures = 0;
                }
            } else {
                // Without an initialised boot object, error 12 is reported at once.
                listener.onDeviceConnectedEorr(12);
            }
        } catch (RemoteException e) {
            LogUtil.w(TAG, e);
        }
    }

    final void checkDeviceProxy(UsbDevice device) {
        if (CommandProxyManager.getInstance().getCommandProxy(USBMonitor.getDeviceKey(device)) != null) {
            device.getProductId();
        }
    }

    final void initR10Device(final USBMonitor.UsbControlBlock block, final UsbDevice device, final IDeviceConnectListener listener) {
        // Reaching this path while a firmware listener is still set counts as a finished update:
        // the listener gets onSuccess and is released.
        if (firmwareListener != null) {
            try {
                firmwareListener.onSuccess();
                firmwareListener = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        final int deviceKey = USBMonitor.getDeviceKey(device);
        CommandProxyManager.getInstance().addCommandProxy(block.getVenderId(), block.getProductId(),
                block.getFileDescriptor(), block.getBusNum(),
                block.getDevNum(), USBUtils.getUSBFSName(block), deviceKey);

        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(USBMonitor.getDeviceKey(device));

        // With needReboot set, the device is rebooted and no polling starts, so the client gets no
        // connect callback from this call.
        if (SelvoVelPlatformService.this.needReboot) {
            LogUtil.d(TAG, "需要Reboot");
            if (commandProxy != null) {
                commandProxy.reboot();
            }
            return;
        }
        ensureExecutor("InitialR10Device", 1);
        connectRetries = 0;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                FirmwareInfo info = null;
                // The same six-round poll as initRamDevice, except that the command proxy is
                // looked up again each round, so a removal by the detach task shows up as null.
                // Any exception, including an interrupted sleep, ends the loop and leads to error
                // 13.
                while (connectRetries < 6) {
                    try {
                        Thread.sleep(1000);
                        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceKey);
                        if (commandProxy != null) {
                            info = commandProxy.syncFirmwareInfo();
                        }
                        if (info != null) {
                            break;
                        }
                    } catch (Exception e) {
                        LogUtil.w(TAG, e.getMessage());
                        break;
                    }
                    connectRetries++;
                }
                try {
                    if (info != null) {
                        listener.onDeviceConnected(info.version);
                    } else {
                        LogUtil.w(TAG, "Could not obtain glass device info.");
                        listener.onDeviceConnectedEorr(13);
                    }
                } catch (RemoteException e) {
                    LogUtil.e(TAG, e);
                }
            }
        });
    }

    /**
     * 启动线程来实时输出SensorHub的升级进度信息
     */
    void startSensorHubUpgrade(CommandProxy proxy) {
        final CommandProxy commandProxy = proxy;
        // Status and progress are reset so values left from an earlier run cannot count as
        // success.
        this.sensorHubProgress = 0;
        this.sensorHubStatus = 0;
        sensorHubThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int retryCount = 0; // 总共检查15秒，即15次，如果一直没有返回同意信息，就退出循环
                int enterNewTransfer = 0;
                // Phase one asks the device up to 15 times, sleeping 1 s after each non-positive
                // reply, until checkSensorHubUpgrade returns a positive code. 2 skips the upgrade
                // and 1 starts the transfer. Anything else, including a code still at or below 0
                // after 15 tries, goes to onFailed.
                while (retryCount < 15) {
                    retryCount++;
                    enterNewTransfer = commandProxy.checkSensorHubUpgrade();
                    LogUtil.d(TAG, "status code = " + enterNewTransfer);
                    if (enterNewTransfer <= 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            try {
                                if (sensorHubListener != null) {
                                    sensorHubListener.onFailed(enterNewTransfer);
                                }
                            } catch (RemoteException ee) {
                            }
                            return;
                        }
                    }
                    if (enterNewTransfer > 0) {
                        break;
                    }
                }
                if (enterNewTransfer == 2) { // SensorHub不需要进行升级
                    try {

                        if (sensorHubListener != null) {
                            sensorHubListener.onStatusProgressChanged(enterNewTransfer, 100);
                        }
                    } catch (RemoteException e) {
                    }
                    LogUtil.d(TAG, "No need to update sensor hub firmware");
                    return;
                } else if (enterNewTransfer == 1) { // SensorHub需要进行升级
                    LogUtil.i(TAG, "Need to upgrade sensor hub");
                    try {
                        if (sensorHubListener != null) {
                            sensorHubListener.onStatusProgressChanged(enterNewTransfer, 0);
                        }
                    } catch (RemoteException e) {
                    }
                    boolean hasMorePackets = true;
                    upgradeStartTime = System.currentTimeMillis();
                    // Phase two polls state and progress about every 10 s. It stops after 2 * 60 *
                    // 1000 = 120000 ms measured from upgradeStartTime, on interrupt, or when a
                    // state ends the transfer.
                    while (hasMorePackets && !Thread.currentThread().isInterrupted()) {
                        if (System.currentTimeMillis() - upgradeStartTime >= 2 * 60 * 1000) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            continue;
                        }
                        long requestTime = System.currentTimeMillis();

                        // status[0] is the state and status[1] the progress percent; a null reply
                        // skips the checks but still waits out the interval.
                        int status[] = commandProxy.syncSensorHubUpgradeStatusAndProgress();
                        if (status != null) {
                            int checkStatus = status[0];
                            sensorHubStatus = checkStatus;
                            int checkProgress = status[1];
                            LogUtil.d(TAG, "当前状态：" + checkStatus + ",进度：" + checkProgress);
                            // Progress 100 is reported in any state, while the loop keeps polling
                            // until a state ends it or the time cap is hit. The check after the
                            // loop then sees 100 and reports success.
                            if (checkProgress == 100) {
                                sensorHubProgress = 100;
                                if (sensorHubListener != null) {
                                    try {
                                        sensorHubListener.onStatusProgressChanged(sensorHubStatus, sensorHubProgress);
                                    } catch (RemoteException e) {
                                    }
                                }
                            } else if (checkStatus == 0x00) {
                                // Progress lower than the last value restarts the two-minute cap;
                                // for example, 40 after 70 resets upgradeStartTime to now.
                                if (checkProgress < sensorHubProgress) {
                                    LogUtil.w(TAG, "SensorHub重新升级了,重新计时");
                                    upgradeStartTime = System.currentTimeMillis();

                                }
                                sensorHubProgress = checkProgress;
                                if (sensorHubProgress != 100) {
                                    try {
                                        if (sensorHubListener != null) {
                                            sensorHubListener.onStatusProgressChanged(sensorHubStatus, sensorHubProgress);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    hasMorePackets = false;
                                }
                            } else if (checkStatus == 0x01 || checkStatus == 0x03) { // ongoing / start new transfer
                                sensorHubProgress = checkProgress;
                                if (sensorHubProgress != 100) {
                                    try {
                                        if (sensorHubListener != null) {
                                            sensorHubListener.onStatusProgressChanged(sensorHubStatus, sensorHubProgress);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    hasMorePackets = false;
                                }
                            } else if (checkStatus == 0x02) { // totally failed
                                LogUtil.e(TAG, "SensorHub 升级失败。。。");
                                hasMorePackets = false;
                            }
                        }

                        // 10s后再获取SensorHub请求状态
                        int sleepTime = 10000; // 10000ms = 10s;
                        // The wait is shortened by the time the request took: a 1200 ms request
                        // leaves 8800 ms, and a request lasting 10 s or more means no wait at all.
                        long offset = System.currentTimeMillis() - requestTime;
                        sleepTime -= offset;
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                // Setting the interrupt flag again makes the loop condition end
                                // the transfer, and the result is then judged by the last
                                // progress.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }

                    // Success depends only on the last progress value. Any other exit, whether
                    // timeout, interrupt or state 2, reports onFailed with the last state.
                    if (sensorHubProgress == 100) {
                        try {
                            if (sensorHubListener != null) {
                                sensorHubListener.onStatusProgressChanged(sensorHubStatus, 100);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        LogUtil.w(TAG, "Sensor hub升级成功了");
                    } else {
                        LogUtil.w(TAG, "Upgrade SensorHub failed!!!");

                        try {
                            if (sensorHubListener != null) {
                                sensorHubListener.onFailed(sensorHubStatus);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        if (sensorHubListener != null) {
                            sensorHubListener.onFailed(enterNewTransfer);
                        }
                    } catch (RemoteException e) {
                    }
                }
            }
        }, "SyncSensorHubProgress-" + threadCounter.getAndIncrement());

        sensorHubThread.start();

    }

    /**
     * 启动一个强制升级设备固件的进程
     */
    final void downloadBootloaderFirmware(final USBMonitor.UsbControlBlock block, final UsbDevice device, final IDeviceConnectListener listener) {
        Intent startIntent = new Intent(getApplicationContext(), ConnectDialogActivity.class);
        startIntent.putExtra("update_frimware", 104);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(startIntent);

        BootForceDownLoadManager.getInstance().addBoot(block.getVenderId(), block.getProductId(),
                block.getFileDescriptor(), block.getBusNum(), block.getDevNum(), USBUtils.getUSBFSName(block),
                USBMonitor.getDeviceKey(device));
        final Boot boot = BootForceDownLoadManager.getInstance().getBoot(USBMonitor.getDeviceKey(device));
        try {
            if (boot != null && boot.bootIsInited()) {
                String firmwareName;
                // Uses a fixed image name copied from the app assets. Unlike downloadMx2Firmware,
                // any non-zero result reports error 12 at once, with no failure counter.
                firmwareName = "force_download.img";
                if (TextUtils.isEmpty(firmwareName)) {
                    listener.onDeviceConnectedEorr(8);
                    return;
                }
                if (!copyFirmwareFile(firmwareName)) {
                    listener.onDeviceConnectedEorr(9);
                    return;
                }
                int ret = boot.bootForceDownloaderDownload(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator
                        + "image" + File.separator + firmwareName, null);
                if (ret != 0) {
                    LogUtil.e(TAG, "Download firmware code = " + ret);
                    listener.onDeviceConnectedEorr(12);
                }
            } else {
                listener.onDeviceConnectedEorr(12);
            }
        } catch (RemoteException e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * Copies the named asset into the external files image folder, creating the folder if needed.
     * It returns false when the folder cannot be made or the copy throws, and otherwise returns
     * the copy's own result.
     */
    private boolean copyFirmwareFile(String firmwareName) {
        File extDir = getApplicationContext().getExternalFilesDir(null);
        File fileDir = new File(extDir, "image");
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                LogUtil.e(TAG, "Can not create firmware folder!");
                return false;
            }
        }
        File firmwareFile = new File(fileDir, firmwareName);
        try {
            return FileUtil.copyFileFromAssets(getApplicationContext().getAssets(), firmwareName, firmwareFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * 发送设备添加和拔出消息
     */
    void sendDeviceBroadcast(String action, UsbDevice device) {
        // Uses the application context saved in onCreate, so the broadcast stays inside this app
        // process and carries the device as the extra named device.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(GodApplicationHolder.sContext);
        Intent intent = new Intent(action);
        intent.putExtra("device", device);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 启动一个将设备切换到升级模式的进程
     */
    void startFirmwareUpdate(final USBMonitor.UsbControlBlock block, final UsbDevice device) {
        // The update dialog, code 101, opens up front only when no client listener is waiting;
        // with a listener present, results go to that listener instead.
        if (firmwareListener == null) {
            Intent startIntent = new Intent(getApplicationContext(), ConnectDialogActivity.class);
            startIntent.putExtra("update_frimware", 101);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(startIntent);
        }

        BootManager.getInstance().addBoot(block.getVenderId(), block.getProductId(),
                block.getFileDescriptor(), block.getBusNum(), block.getDevNum(), USBUtils.getUSBFSName(block),
                USBMonitor.getDeviceKey(device));

        // The update thread reports one code. 0 opens the dialog with that code. Any other code
        // goes to the firmware listener if one is set, or to the dialog otherwise. updating is
        // cleared in every case by the finally block.
        firmwareUpdateThread = new UpdateThread(getApplicationContext(), USBMonitor.getDeviceKey(device),
                new UpdateThread.IOnUpdateCallback() {

                    @Override
                    public void onCode(int code) {
                        try {
                            if (code == 0) {
                                Intent startIntent = new Intent(getApplicationContext(), ConnectDialogActivity.class);
                                startIntent.putExtra("update_frimware", 101);
                                startIntent.putExtra("errorCode", code);
                                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(startIntent);

                            } else {
                                if (firmwareListener != null) {
                                    firmwareListener.onError(code);
                                    firmwareUpdateThread = null;
                                } else {
                                    Intent startIntent = new Intent(getApplicationContext(), ConnectDialogActivity.class);
                                    startIntent.putExtra("update_frimware", 101);
                                    startIntent.putExtra("errorCode", code);
                                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(startIntent);
                                }
                            }
                        } catch (RemoteException e) {
                            LogUtil.e(TAG, e);
                        } finally {
                            updating = false;
                        }
                    }
                }, device.getProductId());
        firmwareUpdateThread.start();
    }

    private void ensureExecutor(final String name, int nThreads) {
        // A new fixed-size pool is built only when none exists or the old one was shut down, so
        // repeated calls within one connection reuse it. Its threads run at maximum priority and
        // override interrupt to set connectRetries to 7, which ends the init polls even when the
        // interrupt lands outside a sleep.
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(nThreads, nThreads, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread th = new Thread(r) {
                        @Override
                        public void interrupt() {
                            connectRetries = 7;
                            super.interrupt();
                        }
                    };
                    th.setName(name);
                    th.setPriority(Thread.MAX_PRIORITY);

                    return th;
                }
            });
            // Idle core threads end after 20 s, so the pool holds no thread between connections.
            executor.allowCoreThreadTimeOut(true);
        }
    }

    Runnable createDetachTask(final UsbDevice device) {
        // Built by onDisconnect and run on the handler thread unless a reconnect cancels it first.
        // Only the listed product ids get the disconnect broadcast. Teardown then goes in order:
        // sensor hub thread, Boot and CommandProxy entries, the monitor's block, and the stored
        // control block, closed before removal.
        return new Runnable() {
            @Override
            public void run() {

                int productID = device.getProductId();
                if (productID == 49 || productID == 65 || productID == 81 || productID == 97 || productID == 113) {
                    sendDeviceBroadcast("com.selvovel.glass3.sdk.device.disConnect", device);
                }

                stopSensorHubThread();
                final int deviceKey = USBMonitor.getDeviceKey(device);
                BootManager.getInstance().removeBoot(deviceKey);
                BootForceDownLoadManager.getInstance().removeBoot(deviceKey);
                CommandProxyManager.getInstance().removeCommandProxy(deviceKey);
                usbMonitor.removeUsbControlBlock(device);

                USBMonitor.UsbControlBlock conBlock = usbControlBlocks.get(deviceKey);
                if (conBlock != null) {
                    conBlock.close();
                    usbControlBlocks.remove(deviceKey);
                }

                // shutdownNow interrupts any running init poll through the thread override, and
                // the ids return to 0 so updateFirmWare no longer matches the old product.
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdownNow();
                    executor = null;
                }
                vendorId = 0;
                productId = 0;
            }
        };
    }

}
