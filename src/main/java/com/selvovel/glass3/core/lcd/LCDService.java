/*
 * Runs an Android service that drives the screens of USB-attached glasses. It tracks each device
 * by its USBMonitor key, shows a rendered logo when a device connects, optionally with an
 * animation and sound, and mirrors or overlays phone content while a capture mode is active.
 * Clients reach it through the AIDL stub or the in-process LCDBinder, and both lead into
 * startDisplay, stopDisplayTask, scheduleLogo and the callback broadcasters. displayModes is the
 * per-device state they share: 0 means sync, 1 means overlay and -1 means no capture. One handler
 * thread renders the logo, runs playback tasks and fires IdleOffTask, which switches a screen off
 * once it has stayed without a capture mode past the scheduled delay.
 */
package com.selvovel.glass3.core.lcd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.glass3.core.R;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glass3.library.lcd.LCD;
import com.selvovel.glass3.library.lcd.LCDInfo;
import com.selvovel.glass3.library.lcd.OledInfo;
import com.selvovel.glass3.library.lcd.SyncLCDInfoListener;
import com.selvovel.glass3.library.proxy.CommandProxy;
import com.selvovel.glass3.library.proxy.CommandProxyManager;
import com.selvovel.glass3.library.usb.DeviceFilter;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.service.BaseService;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.StringUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements EventListener so that a ShowLogoEvent posted on EventBus starts the sync transfer for
 * the event's service id and projection. Registration happens in onCreate and ends in onDestroy.
 */
public class LCDService extends BaseService implements EventListener {

    private final static String TAG = "LCDService";
    /**
     * AIDL endpoint. onBind returns it only when the intent action equals the interface's class
     * name; every other intent, including a null one, gets a fresh LCDBinder.
     */
    private ILCDServiceAIDL.Stub binder;
    /**
     * Pixel bytes of the rendered logo. The array is allocated at 1,024,000 bytes in onCreate and
     * filled by LogoRenderTask on the handler thread. Each VideoPlaybackTask then copies it into
     * its own direct buffer.
     */
    private byte[] logoBuffer;
    /**
     * Monitor used by fetchLcdInfo; the info listener notifies on it after offering its result.
     */
    private final Object waitLock = new Object();
    /**
     * Handler bound to logoThread's looper. Logo rendering, playback tasks and IdleOffTask all run
     * one after another on this thread, and removeCallbacks on this handler cancels them while
     * they are still pending.
     */
    private Handler handler;
    /**
     * Creation time of this instance. IdleOffTask acts only while its own copy still equals this
     * value.
     */
    private long startTimeMillis;
    /**
     * One shared instance for all devices. scheduleLogo overwrites its displayId before each post,
     * so when it fires it checks whichever channel was scheduled last.
     */
    private IdleOffTask idleOffTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Overlay tasks (mode 1) keyed by device. startDisplay creates them lazily and stopDisplayTask
     * removes them, so each new start builds a fresh task.
     */
    private SparseArray<DisplayOverlayTask> overlayTasks = new SparseArray<>();
    /**
     * Sync tasks (mode 0) keyed by device, with the same lifecycle as overlayTasks.
     */
    private SparseArray<DisplaySyncTask> syncTasks = new SparseArray<>();
    /**
     * Current mode per device key. SparseIntArray.get returns 0 for an absent key, so lookups
     * without a default treat an unknown device as mode 0. getCurrentDisplayMode and
     * LCDBinder.showLogo pass -1 as the default instead.
     */
    private SparseIntArray displayModes = new SparseIntArray();
    /**
     * One RemoteCallbackList per device key. startCaptureScreen replaces it, and stopCaptureScreen
     * kills and removes it.
     */
    private SparseArray<RemoteCallbackList<ICaptureScreenCallbackAIDL>> captureCallbacks = new SparseArray<>();
    /**
     * Single frame engine shared by every channel. The first open creates and starts it, release
     * destroys it, and both display task types register with it.
     */
    DisplayFrameManager frameManager;
    /**
     * Watches USB attach, detach and disconnect for devices that match the camera device filter,
     * and reports them to deviceConnectListener.
     */
    private USBMonitor usbMonitor;
    private HandlerThread logoThread;
    /**
     * Guarded by stateLock. It is set true in onCreate and false in onDestroy. stopCaptureScreen
     * and scheduleLogo check it so that they do nothing after destruction.
     */
    private boolean running = false;
    /**
     * Fair lock, so threads waiting to read or write running acquire it in arrival order.
     */
    private ReentrantLock stateLock = new ReentrantLock(true);
    SoundPool soundPool;
    /**
     * Chooses the playback path. With true, the initial value, the bundled JPEG sequence is shown
     * and the connect sound plays through MediaPlayer. With false, the MP4 asset's AVC and AAC
     * tracks are decoded with MediaCodec.
     */
    private boolean useMediaPlayer = true;

    @Override
    public void handleEvent(Object data) {
        // Only ShowLogoEvent is acted on; any other event object is ignored.
        if (data instanceof ShowLogoEvent) {
            ShowLogoEvent showLogoEvent = (ShowLogoEvent) data;
            startSyncScreen(showLogoEvent.serviceId, showLogoEvent.projection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The AIDL stub is returned only when the intent's action equals the interface's class
        // name; every other intent gets the local binder.
        if (intent != null && ILCDServiceAIDL.class.getName().equals(intent.getAction())) {
            LogUtil.i(TAG, "LCDService#onBind()");
            return binder;
        }
        return new LCDBinder(this);
    }

    /**
     * Steps run in this order. running is set before anything can schedule work, the handler
     * thread is started before the first post, and LogoRenderTask is posted first. Because the
     * handler runs tasks in order, logoBuffer is filled before any VideoPlaybackTask on that
     * thread reads it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate() {
        super.onCreate();
        stateLock.lock();
        try {
            running = true;
        } finally {
            stateLock.unlock();
        }
        LogUtil.i(TAG, "LCDService onCreate");
        binder = new ILCDServiceAIDL.Stub() {
            // Width and height from the most recent startCaptureScreen, reused when
            // registerDisplayFrameCallback hands a callback to the frame manager.
            private int captureWidth;
            private int captureHeight;
            // Product id of the device most recently passed to open. It is shared by all channels
            // and stays 0 until the first open, so the calibration calls below return -2 or null
            // until then.
            private int productId = 0;

            @Override
            public int open(UsbDevice device) throws RemoteException {
                // Registers the device with LCDManager under its USB key and returns that key,
                // which callers pass as the channel in later calls. A SecurityException yields 0.
                int deviceKey = USBMonitor.getDeviceKey(device);
                try {
                    productId = device.getProductId();
                    LCDManager.getInstance().add(deviceKey);
                    LCD lcd = LCDManager.getInstance().get(deviceKey);
                    if (lcd != null) {
                        // Product ids from 0x71 up get luminance version 2. Lower ids are not set
                        // here, unlike connectReceiver, which sets version 1 for them.
                        if (device.getProductId() >= 0x71) {
                            lcd.setLuminanceVersion(2);
                        }
                    }
                    // The engine is created only once, on the first open; later opens reuse it
                    // until release destroys it.
                    if (frameManager == null) {
                        frameManager = new DisplayFrameManager(LCDService.this.getApplicationContext());
                        frameManager.startEngine();
                    }
                    return deviceKey;
                } catch (SecurityException e) {
                    LogUtil.w(getTag(), e);
                    return 0;
                }
            }

            @Override
            public void release(int displayId) throws RemoteException {

                // Teardown runs in a runnable queued through queueEvent. The shared frame manager
                // is destroyed first, which affects every channel. Then the LCD gets status 8, any
                // pending playback task is cancelled, the current display task is stopped and the
                // device is removed from LCDManager.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (frameManager != null) {
                            frameManager.destroyEngine();
                            frameManager = null;
                        }
                        int deviceKey = displayId;
                        LCD lcd = LCDManager.getInstance().get(deviceKey);
                        if (lcd != null) {
                            lcd.setStatus(8);
                        }
                        if (handler != null && videoTask != null) {
                            handler.removeCallbacks(videoTask);
                        }
                        if (lcd != null) {
                            // For a device with no recorded mode the lookup yields 0, and
                            // stopDisplayTask finds no sync task and does nothing.
                            int mode = displayModes.get(deviceKey);
                            stopDisplayTask(deviceKey, mode);
                            LCDManager.getInstance().remove(deviceKey);
                        }
                    }
                }, 0);

            }

            @Override
            public void releaseAll() throws RemoteException {

            }

            @Override
            public void registerDisplayFrameCallback(int channel, IDisplayFrameAvailable callback) throws RemoteException {

                // A non-null callback is installed and a null one clears the frame manager's
                // callback. Either way nothing happens when no frame manager exists, that is,
                // before the first open or after release.
                if (callback != null && frameManager != null) {
                    frameManager.setDisplayFrameCallback(callback, captureWidth, captureHeight);
                } else if (frameManager != null) {
                    frameManager.setDisplayFrameCallback(null, captureWidth, captureHeight);
                }
            }

            @Override
            public void startCaptureScreen(int channel, int displayMode, ICaptureScreenCallbackAIDL callbackAIDL, int width, int height) throws RemoteException {
                // Cancels a pending idle switch-off first, so the screen is not turned off during
                // the capture.
                handler.removeCallbacks(idleOffTask);
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd == null) {
                    LogUtil.e(getTag(), "startCaptureScreen lcd is null. displayMode = " + displayMode);
                    return;
                }
                // Stops whatever task the previous mode left running. The lookup defaults to 0, so
                // for a channel that was never started only an existing sync task would be
                // stopped.
                int previousMode = displayModes.get(channel);
                stopDisplayTask(channel, previousMode);
                captureWidth=width;
                captureHeight=height;
                // The callback list must be in place before startDisplay, because startDisplay
                // broadcasts onPrepare and, for mode 1, onStarted on it.
                registerCaptureCallback(channel, callbackAIDL);
                startDisplay(channel, displayMode, lcd, width, height);
            }

            @Override
            public int getCurrentDisplayMode(int channel) throws RemoteException {
                // Returns -1 for a channel with no recorded mode, unlike the internal lookups that
                // default to 0.
                return displayModes.get(channel, -1);
            }

            @Override
            public void stopCaptureScreen(int channel) throws RemoteException {

                // Once the service is destroyed the call only logs and returns.
                stateLock.lock();
                try {
                    if (!running) {
                        LogUtil.w(getTag(), "LcdService has already destroyed!!!");
                        return;
                    }
                } finally {
                    stateLock.unlock();
                }
                // Order matters here. The frame callback is cleared and the task stopped while the
                // callback list still exists, so notifyCaptureStopped inside stopDisplayTask can
                // reach the clients. The channel is then marked -1 and the logo shown with a
                // 30,000 ms switch-off, and the list is killed last.
                registerDisplayFrameCallback(channel, null);
                int mode = displayModes.get(channel);
                stopDisplayTask(channel, mode);
                displayModes.put(channel, -1);
                scheduleLogo(channel, 30000);
                unregisterCaptureCallback(channel);
            }

            @Override
            public int setOledCalibration(int channel, int horizontalDisplacementLeftEye, int verticalDisplacementLeftEye, int horizontalDisplacementRightEye, int verticalDisplacementRightEye) throws RemoteException {
                // Checks run in a fixed order with fixed results: -4 when the command proxy is
                // missing or not initialised, -2 when the last opened product id is below 0x70,
                // and -104 when no LCD is registered. Otherwise the LCD's own result is returned.
                // For example, an initialised proxy with product id 0x6F returns -2.
                CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(channel);
                if (null == commandProxy || !commandProxy.isInit()) {
                    LogUtil.e("not init commandProxy");
                    return -4;
                }
                if (productId < 0x70) {
                    return -2;
                }
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd != null) {
                    return lcd.setOledCalibration(horizontalDisplacementLeftEye, verticalDisplacementLeftEye, horizontalDisplacementRightEye, verticalDisplacementRightEye);
                }
                return -104;
            }

            @Override
            public OledInfo getDeviceParaOledCalibration(int channel) throws RemoteException {
                // Gives null both for product ids below 0x70 and for an unknown channel, so
                // callers cannot tell the two cases apart.
                if (productId < 0x70) {
                    return null;
                }
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd != null) {
                    return lcd.syncDeviceParaOledCalibration();
                }
                return null;
            }

            @Override
            public int setDeviceParaOledCalibration(int channel, int horizontalDisplacementLeftEye, int verticalDisplacementLeftEye, int horizontalDisplacementRightEye, int verticalDisplacementRightEye) throws RemoteException {
                // Unlike setOledCalibration, this path does not check the command proxy; it
                // returns -2 below 0x70 and -104 for an unknown channel.
                if (productId < 0x70) {
                    return -2;
                }
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd != null) {
                    return lcd.setDeviceParaOledCalibration(horizontalDisplacementLeftEye, verticalDisplacementLeftEye, horizontalDisplacementRightEye, verticalDisplacementRightEye);
                }
                return -104;
            }

            @Override
            public LCDInfo getLCDInfo(int channel) throws RemoteException {
                // Blocks the binder thread for up to one second while fetchLcdInfo waits for the
                // device's reply.
                LCD lcd = LCDManager.getInstance().get(channel);
                return fetchLcdInfo(lcd);
            }

            @Override
            public int setDisplayPortNumber(int channel, int waitTimeSeconds, int displayMode) throws RemoteException {
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd != null) {
                    // The first argument is always 1; the channel only selects which LCD receives
                    // the call.
                    return lcd.setDisplayPortNumber(1, waitTimeSeconds, displayMode);
                }
                return -104;
            }

            @Override
            public int setLuminance(int channel, int value) throws RemoteException {
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd != null) {
                    return lcd.setLuminance(value);
                }
                return -104;
            }

            @Override
            public int setBackLightAuto(int channel, boolean isOpen) throws RemoteException {
                // The product check runs the other way from the OLED calls: ids above 0x70 are
                // refused with -2, and 0x70 itself goes through. For example, 0x71 returns -2 and
                // 0x70 reaches the LCD.
                if(productId>0x70){
                    return -2;
                }
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd != null) {
                    return lcd.setBackLightAuto(isOpen);
                }
                return -104;
            }

            @Override
            public int setSwitch(int channel, boolean isOpen) throws RemoteException {
                LCD lcd = LCDManager.getInstance().get(channel);
                if (lcd != null) {
                    return lcd.setSwitch(isOpen);
                }
                return -104;
            }

            @Override
            public void setCameraPreviewOnLcdScreen(int channel, boolean isOpen) throws RemoteException {
                LCD lcd = LCDManager.getInstance().get(channel);
                // An unknown channel is ignored silently, because this method has no return code.
                if (lcd != null) {
                    lcd.enableCameraPreviewOnLCDScreen(isOpen);
                }
            }

        };

        startTimeMillis = System.currentTimeMillis();
        idleOffTask = new IdleOffTask(startTimeMillis, this);
        // Allocates 1,024,000 bytes. LogoRenderTask fills exactly this many bytes from the
        // rendered bitmap.
        logoBuffer = new byte[1024 * 1000];
        logoThread = new HandlerThread("LogoThread");
        logoThread.start();
        handler = new Handler(logoThread.getLooper());
        // Rendering is the first task on the new looper, so it finishes before any task posted
        // later.
        handler.post(new LogoRenderTask());
        // Connect and disconnect arrive as local broadcasts from inside the app, not as system
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selvovel.glass3.sdk.device.connect");
        filter.addAction("com.selvovel.glass3.sdk.device.disConnect");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(connectReceiver, filter);
        EventBus.getInstance().register(this);
        if (usbMonitor == null) {
            usbMonitor = new USBMonitor(getApplicationContext(), deviceConnectListener);
            // Only devices matching the camera device filter resource reach deviceConnectListener.
            usbMonitor.setDeviceFilter(DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.selvovel_camera_device_filter));
            usbMonitor.register();
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public synchronized void onDestroy() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        stateLock.lock();
        try {
            running = false;
        } finally {
            stateLock.unlock();
        }
        // Interrupts the animation and audio threads; they finish their own cleanup afterwards.
        if (videoTask != null) {
            videoTask.stopPlayback();
            videoTask = null;
        }
        // Passing null removes every pending callback and message, including the logo, playback
        // and idle switch-off tasks, before the looper quits.
        handler.removeCallbacksAndMessages(null);
        logoThread.quit();
        // Devices in mode 0 are skipped. The others are marked -1 and switched off. put on a key
        // that already exists only replaces its value, so the indexes stay valid during the loop.
        for (int i = 0; i < displayModes.size(); i++) {
            int key = displayModes.keyAt(i);
            int mode = displayModes.valueAt(i);
            if (mode != 0) {
                displayModes.put(key, -1);
                disableLcd(key);
            }
        }
        localBroadcastManager.unregisterReceiver(connectReceiver);
        SyncScreenActivity.clear();
        EventBus.getInstance().unregister(this);
        super.onDestroy();
        // The USB monitor is unregistered and destroyed after super.onDestroy, and the field is
        // nulled so onCreate builds a new one if it runs again.
        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }
        LogUtil.w(TAG, "onDestroy");
    }

    private void disableLcd(int deviceKey) {
        // An unregistered device is ignored.
        LCD lcd = LCDManager.getInstance().get(deviceKey);
        if (lcd != null) {
            lcd.setSwitch(false);
        }
    }

    // Switches the display on after a short pause.
    private void enableLcdAfterDelay(int deviceKey) {
        LCD lcd = LCDManager.getInstance().get(deviceKey);
        if (lcd != null) {
            // Sleeps 2 ms on the calling thread. If the sleep is interrupted, the interrupt is
            // swallowed and the finally block still switches the display on.
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
            } finally {
                lcd.setSwitch(true);
            }
        }
    }

    private void stopDisplayTask(int deviceKey, int displayMode) {
        // Only modes 0 and 1 have tasks; any other value, including -1, does nothing. For a task
        // that is found, the frame callback is unregistered, the task is dropped from its map and
        // stopTransfer's result is reported to the clients.
        switch (displayMode) {
            case 1: {
                DisplayOverlayTask task = overlayTasks.get(deviceKey);
                if (task != null) {
                    task.unregisterFrameCallback();
                    overlayTasks.remove(deviceKey);
                    notifyCaptureStopped(deviceKey, displayMode, task.stopTransfer());
                }
            }
            break;
            case 0: {
                DisplaySyncTask task = syncTasks.get(deviceKey);
                if (task != null) {
                    task.unregisterFrameCallback();
                    syncTasks.remove(deviceKey);
                    notifyCaptureStopped(deviceKey, displayMode, task.stopTransfer());
                    // Stopping sync mode also stops the ScreenRecorder service, which overlay mode
                    // does not do.
                    Intent intent = new Intent(this, ScreenRecorder.class);
                    stopService(intent);
                }
            }
            break;
        }
    }

    /**
     * Static so the static nested classes can log under the same tag.
     */
    static String getTag() {
        return TAG;
    }

    private LCDInfo fetchLcdInfo(LCD lcd) {
        // Turns the asynchronous getLCDInfo callback into a blocking call. The listener puts a
        // non-null result into a one-slot queue and the caller waits up to 1000 ms in poll. A null
        // lcd, a null result or a timeout all give null.
        ArrayBlockingQueue queue = new ArrayBlockingQueue(1);
        if (lcd != null) {
            lcd.getLCDInfo(new SyncLCDInfoListener() {
                @Override
                public void getLCDInfo(com.selvovel.glass3.library.lcd.LCDInfo lcdinfo) {
                    if (lcdinfo != null) {
                        // Clearing before offer keeps the single slot free, so a later reply
                        // replaces an earlier one instead of being dropped.
                        queue.clear();
                        queue.offer(lcdinfo);
                    }
                    // The offer happens before the listener takes waitLock, so poll can return
                    // with the result even while the caller holds that lock.
                    synchronized (waitLock) {
                        waitLock.notifyAll();
                    }
                }
            });
        }
        try {
            synchronized (waitLock) {
                return (LCDInfo) queue.poll(1000, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            LogUtil.e(TAG, e);
        }
        return null;
    }

    private void notifyCaptureStopped(int channel, int mode, int ret) {
        try {
            // With no list for the channel, it logs and returns without notifying anyone.
            RemoteCallbackList<ICaptureScreenCallbackAIDL> captureCallbackList = captureCallbacks.get(channel);
            if (captureCallbackList == null) {
                LogUtil.e(TAG, "captureCallbackList is null");
                return;
            }
            // Every beginBroadcast on a RemoteCallbackList has to be paired with finishBroadcast
            // before the next broadcast on that list.
            captureCallbackList.beginBroadcast();
            final int N = captureCallbackList.getRegisteredCallbackCount();
            for (int i = 0; i < N; i++) {
                captureCallbackList.getBroadcastItem(i).onStopped(channel, mode, ret);
            }
            captureCallbackList.finishBroadcast();
        } catch (RemoteException e) {
            LogUtil.w(TAG, e);
        }
    }

    private void startSyncScreen(int channel, MediaProjection pj) {
        // Reached from a ShowLogoEvent or from LCDBinder. The screen is switched on first, but the
        // transfer starts only if startDisplay has already created a sync task for the channel,
        // and the result is reported as mode 0.
        enableLcdAfterDelay(channel);
        DisplaySyncTask task = syncTasks.get(channel);
        if (task != null) {
            int ret = task.startTransfer(pj);
            notifyCaptureStarted(channel, 0, ret);
        }
    }

    private void startDisplay(int channel, int displayMode, LCD lcd, int width, int height) {
        // Stops and dequeues any playback task, so the connect animation and logo stop being
        // written to the screen once a capture starts.
        if (videoTask != null) {
            videoTask.stopPlayback();
            handler.removeCallbacks(videoTask);
            videoTask = null;
        }
        enableLcdAfterDelay(channel);
        // The firmware info is fetched synchronously and is used only by mode 1 to pick the panel
        // mode; without a command proxy it stays null.
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(channel);
        FirmwareInfo firmwareInfo = null;
        if (commandProxy != null) {
            firmwareInfo = commandProxy.syncFirmwareInfo();
        }
        // Clients receive onPrepare before any task starts. This relies on startCaptureScreen
        // having registered the callback list.
        notifyCapturePrepared(channel, displayMode);
        switch (displayMode) {
            case 0:
                lcd.setDisplayMode(displayMode);
                DisplaySyncTask task = syncTasks.get(channel);
                if (task == null) {
                    // The sync task is always built at 1280 by 800, whatever width and height the
                    // caller passed.
                    task = new DisplaySyncTask(channel, lcd, 1280, 800, 1);
                    syncTasks.put(channel, task);
                }
                task.registerFrameCallback(frameManager);
                // The transfer does not start here. SyncScreenActivity is launched with the
                // channel as serviceId, and the transfer begins later, when startSyncScreen
                // receives a MediaProjection.
                Intent i = new Intent(this, SyncScreenActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
                // context rather than from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("serviceId", channel);
                startActivity(i);
                break;
            case 1:
                // A project name containing "R10" selects panel mode 0 and any other name selects
                // 1. Without firmware info setDisplayMode is not called at all, and the panel
                // keeps its previous mode.
                if (firmwareInfo != null) {
                    if (StringUtil.isNotEmpty(firmwareInfo.projectName) && firmwareInfo.projectName.contains("R10")) {
                        lcd.setDisplayMode(0);
                    } else {
                        lcd.setDisplayMode(1);
                    }
                }
                DisplayOverlayTask overlayTask = overlayTasks.get(channel);
                if (overlayTask == null) {
                    // Unlike sync mode, the overlay task uses the size the caller supplied.
                    overlayTask = new DisplayOverlayTask(channel, lcd, width, height, 1);
                    overlayTasks.put(channel, overlayTask);
                }
                overlayTask.registerFrameCallback(frameManager);
                int ret = overlayTask.startTransfer(LCDService.this);
                notifyCaptureStarted(channel, displayMode, ret);
                break;
        }
        // The mode is recorded for any value. A value other than 0 or 1 starts no task but is
        // still stored, so later lookups return it.
        displayModes.put(channel, displayMode);
    }

    private void playConnectedSound() {
        // Plays the bundled connect clip. The completion listener stops and releases the player
        // when playback ends.
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.selvovel_connected_audio);
        try {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        } finally {
            if (mediaPlayer != null) {
                // A second release is queued through queueEvent, with the clip's duration from
                // getDuration, in milliseconds, as its second argument.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The completion listener may have released the player already: release()
                        // is allowed then, stop() is not.
                        mediaPlayer.release();
                    }
                }, mediaPlayer.getDuration());
            }

        }
    }

    /**
     * Set true once the connect animation has been handled. connectReceiver sets it false for
     * product ids from 0x71 up, so the next VideoPlaybackTask for that device may play the
     * animation.
     */
    private boolean videoPlayed = true;
    /**
     * The most recent playback task. scheduleLogo replaces it, and startDisplay, release, detach
     * and onDestroy cancel or stop it.
     */
    VideoPlaybackTask videoTask;

    public static class VideoPtsScanner {
        /**
         * Collects the presentation time, in microseconds, of each sample on the first video
         * track. It advances until getSampleTime returns a negative value, which marks the end of
         * the data, and the result is in file order.
         */
        public static List<Long> scanPts(FileDescriptor fd, long startoffset, long length)
                throws IOException {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(fd, startoffset, length);
            int videoTrackIndex = findVideoTrack(extractor);
            extractor.selectTrack(videoTrackIndex);
            List<Long> pts = new ArrayList<>();
            for (; ; ) {
                long sampleTime = extractor.getSampleTime();
                if (sampleTime < 0) {
                    break;
                }
                pts.add(sampleTime);
                extractor.advance();
            }
            extractor.release();
            return pts;
        }

        private static int findVideoTrack(MediaExtractor extractor) {
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                if (isVideoFormat(extractor.getTrackFormat(i))) {
                    return i;
                }
            }
            // -1 means no track's MIME type mentions video.
            return -1;
        }

        private static boolean isVideoFormat(MediaFormat format) {
            String mime = format.getString(MediaFormat.KEY_MIME);
            // The match is a case-insensitive substring test, so a MIME type such as "video/avc"
            // qualifies.
            return mime.toLowerCase().contains("video");
        }
    }

    /**
     * Runnable posted on the logo handler for one device. When run, it may start the connect
     * animation and sound on their own threads, and then pushes the logo frame. Its constructor
     * also marks the device's mode as -1.
     */
    private class VideoPlaybackTask implements Runnable {

        /**
         * Direct copy of the logo bytes, made in the constructor; it stays null when no frame data
         * is given.
         */
        private ByteBuffer frameBuffer;
        private int displayId;
        private Thread videoThread;
        private Thread audioThread;

        private void playVideo(final LCD lcd, final String fileName) {
            // Runs on its own VideoThread, so the handler thread is not held for the length of the
            // animation. Both paths end when the thread is interrupted by stopPlayback, and the
            // finally block sends the logo frame again, so the screen ends on the logo.
            videoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AssetFileDescriptor afd = null;
                    MediaExtractor mediaExtractor = null;
                    MediaCodec mediaCodec = null;
                    ByteBuffer direcBuffer=null;
                    try {
                        // The decoder path picks the first AVC track and configures a decoder for
                        // it without an output surface, so decoded frames are read from the output
                        // buffers.
                        if (!useMediaPlayer) {
                            afd = getAssets().openFd(fileName);
                            mediaExtractor = new MediaExtractor();
                            mediaExtractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            int videoWidth;
                            int videoHeight;
                            int videoLength;
                            MediaFormat videoFormat = null;
                            int videoTrack = -1;
                            String mimeVideo = null;
                            int trackCount = mediaExtractor.getTrackCount();
                            for (int i = 0; i < trackCount; i++) {
                                MediaFormat format = mediaExtractor.getTrackFormat(i);
                                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) {
                                    mediaExtractor.selectTrack(i);
                                    videoFormat = format;
                                    videoTrack = i;
                                    mimeVideo = format.getString(MediaFormat.KEY_MIME);
                                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                    videoLength = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000000);
                                    break;
                                }
                            }
                            mediaCodec = MediaCodec.createDecoderByType(mimeVideo);
                            mediaCodec.configure(videoFormat, null, null, 0);
                            mediaCodec.start();
                            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                            boolean endOfStream = false;
                            // Each pass feeds at most one input buffer and then drains every
                            // output buffer that is ready, with zero timeouts so neither call
                            // blocks. A negative sample size means the track is exhausted, and
                            // endOfStream ensures the end-of-stream flag is queued only once.
                            for (; ; ) {
                                if (Thread.interrupted())
                                    break;

                                int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
                                if (inputBufferIndex >= 0) {
                                    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                    if (inputBuffer == null) {
                                        LogUtil.w(getTag(), "MediaCodec inputBuffer is null.");
                                        break;
                                    }
                                    int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                                    if (sampleSize < 0) {
                                        if(!endOfStream) {
                                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                            mediaExtractor.unselectTrack(videoTrack);
                                            endOfStream=true;
                                        }
                                    } else {
                                        try {
                                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
                                        } catch (MediaCodec.CryptoException e) {
                                        }
                                        mediaExtractor.advance();
                                    }
                                }
                                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(audioInfo, 0);
                                while (outputBufferIndex >= 0) {
                                    long decodeStart = System.currentTimeMillis();
                                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                                    // When the end-of-stream flag comes out, the thread interrupts
                                    // itself, so the Thread.interrupted check at the top of the
                                    // outer loop ends it on the next pass.
                                    if (audioInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                    final byte[] buffer = new byte[audioInfo.size];
                                    outputBuffer.get(buffer);
                                    // The direct buffer is allocated once, at the size of the
                                    // first decoded frame, and then reused for every later frame.
                                    if (direcBuffer == null) {
                                        direcBuffer = ByteBuffer.allocateDirect(audioInfo.size);
                                    }
                                    if (lcd != null) {
                                        direcBuffer.clear();
                                        direcBuffer.put(buffer, 0, buffer.length);
                                        lcd.transferScreen(3, 640, 400, direcBuffer, 4);
                                    }
                                    mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(audioInfo, 0);
                                    long decodeEnd = System.currentTimeMillis();
                                    long time = decodeEnd - decodeStart;
                                    // Keeps the frame rate at about 25 frames per second.
                                    if (time < 1000 / 25) {
                                        try {
                                            // Integer division gives 40 ms per frame. A frame that
                                            // took 12 ms to handle sleeps 28 ms. An interrupt
                                            // during the sleep leaves only the inner drain loop,
                                            // and the outer loop's interrupted check is what ends
                                            // playback.
                                            Thread.sleep(1000 / 25 - time);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Shows the bundled image sequence frame by frame.
                            byte[] rgb=null;
                            // Walks asset frames 0 through 135 by index. A frame that fails to
                            // decode is closed and skipped, and the other frames still play.
                            for (int i = 0; i < 136; i++) {
                                InputStream stream = null;
                                long start = System.currentTimeMillis();
                                try {
                                    stream = getAssets().open("selvovel_animations/selvovel_connected_seq_" + i + ".jpg");
                                    if(stream!=null){
                                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                        if(bitmap==null){
                                            stream.close();
                                            continue;
                                        }
                                        stream.close();
                                        // Both the direct buffer and the byte array take their
                                        // size from the first decoded bitmap's allocation and are
                                        // reused for every later frame.
                                        if (direcBuffer == null) {
                                            direcBuffer = ByteBuffer.allocateDirect(bitmap.getAllocationByteCount());
                                        }
                                        if(rgb==null){
                                            rgb = new byte[bitmap.getAllocationByteCount()];
                                        }
                                        // Copies the bitmap's raw pixels in its own pixel format,
                                        // with no conversion, before they are sent to the screen.
                                        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(rgb));

                                        if (lcd != null) {
                                            direcBuffer.clear();
                                            direcBuffer.put(rgb, 0, rgb.length);
                                            lcd.transferScreen(3, 640, 400, direcBuffer, 1);
                                        }
                                        long end = System.currentTimeMillis();
                                        // Paces the frames at 35 ms each; a frame that took 10 ms
                                        // sleeps 25 ms, so 136 frames take at least about 4.76 s.
                                        // An interrupt during the sleep throws
                                        // InterruptedException, which the per-frame IOException
                                        // handler does not catch, so the outer catch ends the
                                        // sequence.
                                        if (35 > end - start) {
                                            Thread.sleep(35 - (end - start));
                                        }
                                    }
                                } catch (IOException e) {
                                    // A failure to open or read one frame is logged, and the loop
                                    // moves on to the next index.
                                    LogUtil.w(getTag(), e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.w(getTag(), e);
                    } finally {
                        // Cleanup runs whichever path was taken: the extractor, codec and file
                        // descriptor are released first, then the logo is sent.
                        LogUtil.i(getTag(), "end video");
                        try {
                            if (mediaExtractor != null) {
                                try {
                                    mediaExtractor.release();
                                } catch (Exception e) {

                                }
                            }
                            if (mediaCodec != null) {
                                try {
                                    mediaCodec.stop();
                                    mediaCodec.release();
                                } catch (Exception e) {
                                }
                            }
                        } finally {
                            if (afd != null) {
                                try {
                                    afd.close();
                                } catch (IOException e) {

                                }
                            }
                            try {
                                if (lcd != null) {
                                    // clear only resets the position to 0 and the limit to the
                                    // capacity without touching the contents, so the whole logo is
                                    // sent again.
                                    frameBuffer.clear();
                                    lcd.transferScreen(3, 640, 400, frameBuffer);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }, "VideoThread");
            videoThread.start();
        }

        private void playAudio(final String fileName) {
            // On the MediaPlayer path the sound starts on the calling thread, which is the handler
            // thread. Otherwise an AudioThread decodes the first AAC track into a streaming
            // AudioTrack.
            if (useMediaPlayer) {
                playConnectedSound();
            } else {
                audioThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AssetFileDescriptor afd = null;
                        MediaExtractor mediaExtractor = null;
                        AudioTrack audioTrack = null;
                        MediaCodec mediaCodec = null;
                        int sampleRate;
                        int channelCount = 0;
                        int channel = 0;
                        try {
                            afd = getAssets().openFd(fileName);
                            mediaExtractor = new MediaExtractor();
                            mediaExtractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            int trackCount = mediaExtractor.getTrackCount();
                            int audioTrackIndex = -1;
                            MediaFormat audioFormat = null;
                            String mimeAudio = null;
                            for (int i = 0; i < trackCount; i++) {
                                MediaFormat format = mediaExtractor.getTrackFormat(i);
                                if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME))) {
                                    mediaExtractor.selectTrack(i);
                                    audioTrackIndex = i;
                                    audioFormat = format;
                                    sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                    channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                    mimeAudio = format.getString(MediaFormat.KEY_MIME);
                                    int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                                    channel = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                                    // Uses the platform's minimum buffer size for this sample
                                    // rate, channel mask and 16-bit PCM as the track's buffer
                                    // size.
                                    int maxJitter = AudioTrack.getMinBufferSize(sampleRate, channel, pcmEncoding);
                                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, pcmEncoding,
                                            maxJitter, AudioTrack.MODE_STREAM);
                                    audioTrack.play();
                                    mediaCodec = MediaCodec.createDecoderByType(mimeAudio);
                                    mediaCodec.configure(format, null, null, 0);
                                    mediaCodec.start();
                                    break;
                                }
                            }
                            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                            boolean endOfStream = false;
                            // Uses the same feed-and-drain scheme as the video decoder, but writes
                            // the PCM to the AudioTrack. In streaming mode write blocks until the
                            // data is queued, which keeps decoding close to playback speed.
                            do {
                                if (Thread.interrupted())
                                    break;
                                int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
                                if (inputBufferIndex >= 0) {
                                    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                    if (inputBuffer == null) {
                                        break;
                                    }
                                    int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                                    if (sampleSize < 0) {
                                        if (!endOfStream) {
                                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                            mediaExtractor.unselectTrack(audioTrackIndex);
                                            endOfStream = true;
                                        }
                                    } else {
                                        try {
                                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
                                        } catch (MediaCodec.CryptoException e) {
                                        }
                                        mediaExtractor.advance();
                                    }
                                }
                                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(audioInfo, 0);
                                while (outputBufferIndex >= 0) {
                                    // The end-of-stream flag makes the thread interrupt itself, so
                                    // the next interrupted check ends the do-while loop.
                                    if (audioInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                                    final byte[] buffer = new byte[audioInfo.size];
                                    outputBuffer.get(buffer);
                                    if (audioTrack != null) {
                                        audioTrack.write(buffer, 0, buffer.length);
                                    }
                                    mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(audioInfo, 0);
                                }
                            } while (true);

                        } catch (Exception e) {
                            LogUtil.e(getTag(), e);
                        } finally {
                            // Each resource is released in its own try, so a failure in one
                            // release does not skip the others.
                            if (audioTrack != null) {
                                try {
                                    audioTrack.stop();
                                    audioTrack.release();
                                } catch (IllegalStateException e) {
                                }
                            }
                            if (mediaExtractor != null) {
                                try {
                                    mediaExtractor.release();
                                } catch (Exception e) {

                                }
                            }
                            if (mediaCodec != null) {
                                try {
                                    mediaCodec.stop();
                                    mediaCodec.release();
                                } catch (Exception e) {

                                }
                            }
                            try {
                                if (afd != null) {
                                    afd.close();
                                }
                            } catch (IOException e) {

                            }
                        }
                    }
                }, "AudioThread");
                audioThread.start();
            }
        }

        void stopPlayback() {
            // Interrupts both worker threads and drops the references without waiting for the
            // threads to finish. Each thread notices at its next interrupted check or sleep and
            // then runs its own finally cleanup.
            if (audioThread != null && !audioThread.isInterrupted()) {
                audioThread.interrupt();
                audioThread = null;
            }
            if (videoThread != null && !videoThread.isInterrupted()) {
                videoThread.interrupt();
                videoThread = null;
            }
        }

        private VideoPlaybackTask(int displayId, byte[] frameData) {
            this.displayId = displayId;
            // Building a task marks the device as having no capture mode, which is the state
            // IdleOffTask needs before it switches the screen off.
            displayModes.put(this.displayId, -1);
            if (frameData != null) {
                frameBuffer = ByteBuffer.allocateDirect(frameData.length);
                frameBuffer.put(frameData, 0, frameData.length);
            }
        }

        @Override
        public void run() {
            LCD lcd = LCDManager.getInstance().get(displayId);
            // The animation and sound play only when USBMonitor.sFirstRequestPermission is set and
            // videoPlayed is false. Either way videoPlayed becomes true, so later runs only show
            // the logo.
            boolean firstRequestPermission = USBMonitor.sFirstRequestPermission && !videoPlayed;
            if (firstRequestPermission) {
                videoPlayed = true;
                playAudio("selvovel_connected_video.mp4");
                playVideo(lcd, "selvovel_connected_video.mp4");
            } else {
                videoPlayed = true;
            }
            if (videoPlayed) {
                if (lcd != null) {
                    // The logo frame is sent right away; if the animation threads have started,
                    // their frames follow, and the video thread sends the logo again at its end.
                    lcd.transferScreen(3, 640, 400, frameBuffer);
                }
            }
        }
    }

    /**
     * Renders the logo once into logoBuffer. It decodes the drawable, scales it to 640 px wide,
     * draws a hint text that depends on the locale, and copies the raw pixels out.
     */
    private class LogoRenderTask implements Runnable {
        Paint paint;

        private Bitmap scaleBitmap(Bitmap origin, float ratio) {
            // A null origin gives null, and a ratio of exactly 1.0 returns origin unchanged.
            if (origin == null) {
                return null;
            }
            if (ratio == 1.0f) {
                return origin;
            }
            int width = origin.getWidth();
            int height = origin.getHeight();
            Matrix matrix = new Matrix();
            matrix.preScale(ratio, ratio);
            Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
            // createBitmap may return the source bitmap itself. In that case it must not be
            // recycled, so recycle runs only when a new bitmap was made.
            if (newBM.equals(origin)) {
                return newBM;
            }
            origin.recycle();
            return newBM;
        }

        @Override
        public void run() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Canvas needs a mutable bitmap, and with a ratio of 1.0 the decoded original is drawn
            // on directly.
            options.inMutable = true;
            Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.selvovel_connected_success, options);
            final int renderWith = 640;
            // Scales to a fixed width of 640 px. For example, a 1280 px wide drawable gives a
            // ratio of 0.5 and halves both sides.
            float ratio = (float) renderWith / (float) original.getWidth();
            Bitmap currentBmp = scaleBitmap(original, ratio);
            Canvas canvas = new Canvas(currentBmp);
            String hint = null;
            String locale = getResources().getConfiguration().getLocales().get(0).toString();
            // A locale string containing "zh" or "cn" selects the escaped hint text, and every
            // other locale gets the English one. The test is case-sensitive on Locale.toString;
            // "zh_CN", for example, matches on "zh".
            if (locale.contains("zh") || locale.contains("cn")) {
                hint = "\u8bf7\u5728\u624b\u673a\u4e0a\u64cd\u4f5c";
            } else {
                hint = "please view on mobile phone";
            }
            // Centres the text horizontally on the 640 px width with its baseline at y 360. For
            // example, text measured at 200 px starts at x 220.
            canvas.drawText(hint, (float) renderWith / 2 - paint.measureText(hint) / 2, 360, paint);
            canvas.save();
            ByteBuffer buffer = ByteBuffer.allocate(currentBmp.getAllocationByteCount());
            currentBmp.copyPixelsToBuffer(buffer);
            // copyPixelsToBuffer advances the buffer's position, so clear rewinds it before
            // reading. get then copies exactly logoBuffer.length bytes and throws
            // BufferUnderflowException if the bitmap holds fewer.
            buffer.clear();
            buffer.get(logoBuffer);
        }

        private LogoRenderTask() {
            // White, dithered, anti-aliased text at 24 px, used for the hint line.
            this.paint = new Paint();
            this.paint.setDither(true);
            this.paint.setAntiAlias(true);
            int textColor = Color.WHITE;
            this.paint.setColor(textColor);
            this.paint.setTextSize(24);
        }
    }

    // Shows the logo and switches the display off after the delay unless a capture mode was started.
    private void scheduleLogo(int channel, long delay) {
        // Does nothing once the service is destroyed, because the handler's looper may already
        // have quit.
        stateLock.lock();
        try {
            if (!running) return;
        } finally {
            stateLock.unlock();
        }
        // A positive delay switches the screen on, stops any previous playback and posts a fresh
        // VideoPlaybackTask, whose constructor sets the mode to -1. With a delay of 0 or less only
        // the switch-off is armed.
        if (delay > 0) {
            enableLcdAfterDelay(channel);
            if (videoTask != null) {
                videoTask.stopPlayback();
            }
            videoTask = new VideoPlaybackTask(channel, logoBuffer);
            handler.post(videoTask);
        }
        // Every caller in this class passes 30,000 ms, so the screen goes off 30 s after the logo.
        // That does not happen if the idle task is removed first, as startCaptureScreen and a new
        // connect do, or if the mode leaves -1 in the meantime.
        idleOffTask.setDisplayId(channel);
        handler.postDelayed(idleOffTask, delay);
    }

    // Switches the display off while no capture mode is active.
    private static class IdleOffTask implements Runnable {
        /**
         * Copy of the service's startTimeMillis taken at construction; run compares it with the
         * live value.
         */
        private long startTime;
        private int displayId;
        /**
         * Static field that the constructor assigns; run reaches the service only through it.
         */
        static LCDService service;

        public void setDisplayId(int displayId) {
            this.displayId = displayId;
        }

        public IdleOffTask(long startTime, LCDService service) {
            this.startTime = startTime;
            this.service = service;
        }

        @Override
        public void run() {
            // Switches off only when this task belongs to the current service instance, meaning
            // the start times match, and the device's mode is -1. An absent device reads as 0 and
            // is left on.
            if (service == null) {
                return;
            }
            int displayMode = service.displayModes.get(displayId);
            if (startTime == service.startTimeMillis && displayMode == -1) {
                service.disableLcd(displayId);
            }
        }
    }

    /**
     * Handles the SDK's local connect broadcast. The device comes from the EXTRA_DEVICE
     * parcelable, and intents without one are ignored.
     */
    BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(getTag(), "action = " + action);
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            final int deviceKey = USBMonitor.getDeviceKey(device);
            if ("com.selvovel.glass3.sdk.device.connect".equals(action)) {
                // In a queued runnable, a connect cancels any pending switch-off, registers the
                // device, and sets the luminance version by product id: 2 from 0x71 up, with the
                // animation armed, and 1 otherwise. It then shows the logo with the 30 s
                // switch-off.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(idleOffTask);
                        LCDManager.getInstance().add(deviceKey);
                        LCD lcd = LCDManager.getInstance().get(deviceKey);
                        if (device.getProductId() >= 0x71) {
                            videoPlayed = false;
                            lcd.setLuminanceVersion(2);
                        } else {
                            lcd.setLuminanceVersion(1);
                        }
                        scheduleLogo(deviceKey, 30000);
                    }
                }, 0);

            } else if ("com.selvovel.glass3.sdk.device.disConnect".equals(action)) {

            }
        }
    };

    /**
     * Broadcasts onPrepare to the channel's callbacks. startCaptureScreen registers the list
     * before calling startDisplay, which is what provides it here.
     */
    private void notifyCapturePrepared(int channel, int displayMode) {
        try {
            RemoteCallbackList<ICaptureScreenCallbackAIDL> captureCallbackList = captureCallbacks.get(channel);
            captureCallbackList.beginBroadcast();
            final int N = captureCallbackList.getRegisteredCallbackCount();
            for (int i = 0; i < N; i++) {
                captureCallbackList.getBroadcastItem(i).onPrepare(channel, displayMode);
            }
            captureCallbackList.finishBroadcast();
        } catch (RemoteException e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * Broadcasts onStarted with the transfer result; it is called from startDisplay for mode 1 and
     * from startSyncScreen for mode 0.
     */
    private void notifyCaptureStarted(int channel, int displayMode, int ret) {
        try {
            RemoteCallbackList<ICaptureScreenCallbackAIDL> captureCallbackList = captureCallbacks.get(channel);
            captureCallbackList.beginBroadcast();
            final int N = captureCallbackList.getRegisteredCallbackCount();
            for (int i = 0; i < N; i++) {
                captureCallbackList.getBroadcastItem(i).onStarted(channel, displayMode, ret);
            }
            captureCallbackList.finishBroadcast();
        } catch (RemoteException e) {
            LogUtil.w(TAG, e);
        }
    }

    /**
     * Each call installs a new list for the channel that holds only the given callback, in place
     * of any list stored before.
     */
    private void registerCaptureCallback(int channel, ICaptureScreenCallbackAIDL callbackAIDL) {
        RemoteCallbackList<ICaptureScreenCallbackAIDL> captureCallbackList = captureCallbacks.get(channel);
        captureCallbackList = new RemoteCallbackList<>();
        captureCallbacks.put(channel, captureCallbackList);
        captureCallbackList.register(callbackAIDL);
    }

    /**
     * kill unregisters every callback in the list and disables it, and the entry is then removed,
     * so the stop notifier finds nothing for the channel afterwards.
     */
    private void unregisterCaptureCallback(int channel) {
        RemoteCallbackList<ICaptureScreenCallbackAIDL> captureCallbackList = captureCallbacks.get(channel);
        if (captureCallbackList != null) {
            captureCallbackList.kill();
            captureCallbacks.remove(channel);
        }
    }

    private final USBMonitor.OnDeviceConnectListener deviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            int productId = device.getProductId();
        }

        // On detach, a queued runnable does the same teardown as release, except that the shared
        // frame manager is kept: status 8, playback cancelled, task stopped and the device
        // removed.
        @Override
        public void onDettach(final UsbDevice device) {
            int productId = device.getProductId();
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    int deviceKey = USBMonitor.getDeviceKey(device);
                    LCD lcd = LCDManager.getInstance().get(deviceKey);
                    if (lcd != null) {
                        lcd.setStatus(8);
                    }
                    if (handler != null && videoTask != null) {
                        handler.removeCallbacks(videoTask);
                    }
                    if (lcd != null) {
                        int mode = displayModes.get(deviceKey);
                        stopDisplayTask(deviceKey, mode);
                        LCDManager.getInstance().remove(deviceKey);
                    }
                }
            }, 0);
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            // On disconnect, a queued runnable stops the current task and removes the device.
            // LCDManager.remove is called even when no LCD is registered under the key.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    int deviceKey = USBMonitor.getDeviceKey(device);
                    LCD lcd = LCDManager.getInstance().get(deviceKey);
                    if (lcd != null) {
                        int mode = displayModes.get(deviceKey);
                        stopDisplayTask(deviceKey, mode);
                    }
                    LCDManager.getInstance().remove(deviceKey);
                }
            }, 0);
        }

        @Override
        public void onCancel(UsbDevice device) {
        }
    };


    /**
     * In-process binder that onBind returns for intents other than the AIDL action, exposing
     * service methods to local callers. Each method does nothing when parent is null.
     */
    public static class LCDBinder extends Binder {
        LCDService parent;

        LCDBinder(LCDService service) {
            this.parent = service;
        }

        public void showLogo(int deviceKey) {
            LogUtil.i(getTag(), " LcdService#showLogo ");
            if (parent == null) {
                return;
            }
            // Acts only when the channel has no capture mode, and unknown devices also count
            // because of the -1 default. scheduleLogo then switches the screen on again and arms
            // the 30 s switch-off.
            int displayMode = parent.displayModes.get(deviceKey, -1);
            if (displayMode == -1) {
                parent.enableLcdAfterDelay(deviceKey);
                parent.scheduleLogo(deviceKey, 30000);
            }
        }

        public void startSyncScreen(int deviceKey, MediaProjection projection) {
            if (parent != null) {
                // Passes the projection on so that a sync task already created by startDisplay can
                // start transferring.
                parent.startSyncScreen(deviceKey, projection);
            }
        }

        public void stopCaptureScreen(int deviceKey) {
            LogUtil.i(getTag(), " LcdService#stopCaptureScreen ");
            if (parent == null) {
                return;
            }
            // Unlike the AIDL stopCaptureScreen, it skips the running check and the frame-callback
            // reset, and switches the screen off at once instead of showing the logo.
            int displayMode = parent.displayModes.get(deviceKey);
            parent.stopDisplayTask(deviceKey, displayMode);
            parent.displayModes.put(deviceKey, -1);
            parent.disableLcd(deviceKey);
            parent.unregisterCaptureCallback(deviceKey);
        }
    }
}
