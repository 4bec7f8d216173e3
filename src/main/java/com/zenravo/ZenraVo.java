/*
 * Drives one pair of display glasses through the glasses SDK. It initialises the SDK once per
 * process, registers a connection listener and takes the first device reported. It then mirrors
 * either a caller-supplied view or the recording session's view onto the glasses' LCD through a
 * capture screen. Connection events reach connectionListener, which sets glassDevice, calls
 * openDisplay and then notifyReady, or on disconnect notifies listeners and tears the display
 * down. initSdk must run first, because it stores the Activity that addListener and deInitSdk post
 * their work to.
 */
package com.zenravo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.logging.CameraLogger;
import app.logging.FovButtonIds;

import com.selvovel.glass3.core.lcd.client.IGlassDisplay;
import com.selvovel.glass3.core.lcd.client.ILCDClient;
import com.selvovel.glass3.platform.ConnectionStatusListener;
import com.selvovel.glass3.platform.IGlass3Device;
import com.selvovel.glass3.platform.SelvoVelGlass3SDK;
import com.selvovel.glxss.common.exception.BaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lazy singleton reached through getInstance; static flags track SDK setup and connection,
 * instance fields track the display.
 */
public class ZenraVo {

    /**
     * onReady follows adopting a device and trying to open its display, even if opening failed;
     * onDisconnected is sent when the SDK reports the device lost.
     */
    public interface GlassesListener {
        void onReady();

        void onDisconnected();
    }
    /**
     * Stays true until notifyReady checks a device's firmware project name, then keeps the result
     * for the last device checked.
     */
    private boolean deviceSupported = true;

    private static ZenraVo instance = null;
    private IGlass3Device glassDevice;
    private ILCDClient lcdClient;
    private IGlassDisplay mGlassDisplay;
    /**
     * Written only by the listener passed to init in checkAndInitSdk, independently of
     * glassDevice.
     */
    private static boolean connected = false;
    /**
     * Makes checkAndInitSdk and destroySdk run their SDK calls at most once each until reset;
     * onError in the init listener clears it so init can be retried.
     */
    private static boolean sdkInitialized = false;
    private Activity activity;
    /**
     * Set after initSdk's UI-thread task has registered connectionListener and probed devices, so
     * later initSdk calls skip registering again.
     */
    private boolean sdkReady;

    // FOV level -> button resource id
    private static final Map fovResourceIds = new TreeMap<Integer, Integer>()
    {{
        // Raw Map, so openDisplay casts the looked-up value back to Integer.
        put(1, FovButtonIds.btn_fov_20x2x);
        put(2, FovButtonIds.btn_fov_15x2x);
        put(3, FovButtonIds.btn_fov_10x2x);
    }};

    /**
     * Key into fovResourceIds; no method here changes it, so openDisplay looks up level 3, which
     * is btn_fov_10x2x.
     */
    private int fovLevel = 3;
    /**
     * When non-null, openDisplay captures this view instead of the recording session's view.
     */
    private View secondDisplayView;

    protected ZenraVo() {
    }

    private ConnectionStatusListener connectionListener = new ConnectionStatusListener() {
        @Override
        public void onServiceConnected(List<IGlass3Device> list) {
            CameraLogger.logSelvovel("onServiceConnected");
            // A device is adopted only if none is held, so a repeated service connect keeps the
            // current device.
            if (glassDevice == null) {
                try {
                    // The callback's list argument is not used; the device list is read again from
                    // the SDK, and only when it reports the service as connected.
                    if (SelvoVelGlass3SDK.getInstance().isServiceConnected()) {
                        List glass3DeviceList = SelvoVelGlass3SDK.getInstance().getGlass3DeviceList();
                        CameraLogger.logSelvovel("onServiceConnected glass3DeviceList1:" + glass3DeviceList.size());

                        if (glass3DeviceList.size() > 0) {
                            glassDevice = (IGlass3Device) glass3DeviceList.get(0);
                            // If openDisplay throws, the error is printed and listeners still
                            // receive onReady.
                            try {
                                openDisplay();
                            } catch (BaseException e) {
                                e.printStackTrace();
                            }
                            notifyReady();
                        }
                    } else {
                        //try later
                        CameraLogger.logSelvovel("onServiceConnected but not really connected yet.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected() {
            CameraLogger.logSelvovel("onServiceDisconnected");
        }


        @Override
        public void onDeviceConnect(IGlass3Device device) {
            CameraLogger.logSelvovel("onDeviceConnect(IGlass3Device device)");
            // openDisplay reuses a non-null mGlassDisplay, so the old display is stopped and
            // cleared to make it fetch one for the new device.
            if(mGlassDisplay != null){
                mGlassDisplay.stopCaptureScreen();
                mGlassDisplay = null;
            }
            glassDevice = device;
            try {
                openDisplay();
            } catch (BaseException e) {
                e.printStackTrace();
            }
            notifyReady();
        }

        @Override
        public void onDeviceDisconnect(IGlass3Device device) {
            CameraLogger.logSelvovel("onDeviceDisconnect(IGlass3Device device)");
            if (device != null && glassDevice != null) {
                CameraLogger.logSelvovel("onDeviceDisconnect deviceId = " + device.getDeviceId() + " " +
                        "mGlass3Device = " +
                        glassDevice.getDeviceId());
            }
            // Listeners are told before teardown, so during onDisconnected getGlassDevice still
            // returns the departing device.
            notifyDisconnected();
            if(mGlassDisplay != null){
                mGlassDisplay.stopCaptureScreen();
                mGlassDisplay = null;
            }
            // Unlike closeDisplay, the recording session is only told recording stopped and is
            // kept for the next openDisplay.
            displayOpen = false;
            if (recordingSession != null) {
                recordingSession.onCameraRecordStoped();
            }
            glassDevice = null;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            CameraLogger.logSelvovel("onError:" + errorCode + ", Msg:" + errorMsg);
        }
    };

    /**
     * Guarded by locking on the list itself; the notify methods copy it under the lock so
     * callbacks can add or remove listeners while the copy is iterated.
     */
    List<GlassesListener> listeners = new ArrayList<>();

    private void notifyReady() {

        try {
            // A failed firmware query is ignored and leaves deviceSupported at its previous value.
            checkProjectSupported(glassDevice.getFirmwareInfo().projectName);
        } catch (BaseException e) {
            ;
        }
        List<GlassesListener> to_notify;
        synchronized (listeners) {
            to_notify = new ArrayList<>(listeners);
        }
        for (GlassesListener listener : to_notify) {
            if (listener != null) {
                // Each listener's exception is swallowed so the rest still get onReady;
                // notifyDisconnected has no such catch, so an exception there ends its loop.
                try {
                    listener.onReady();
                } catch (Exception e) {
                    ;
                }
            }
        }
    }

    private void notifyDisconnected() {
        List<GlassesListener> to_notify;
        synchronized (listeners) {
            to_notify = new ArrayList<>(listeners);
        }
        for (GlassesListener listener : to_notify) {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    private RecordingSession recordingSession;
    private boolean displayOpen = false;
    /**
     * Order matters: the LCD client is fetched first because the display is obtained from it for
     * the held device, then capture starts and displayOpen is set.
     */
    private void openDisplay() throws BaseException
    {
        CameraLogger.logSelvovel("openGlassesDisplay: " + (lcdClient == null)+", " + (mGlassDisplay == null)+", "+ (glassDevice == null)
        +", " + (secondDisplayView == null) + ", " + (recordingSession == null));

        if (lcdClient == null)
            lcdClient = (ILCDClient) SelvoVelGlass3SDK.getInstance().getGlass3Client(IGlass3Device.Glass3DeviceClient.LCD);
        if (mGlassDisplay == null && glassDevice != null) {
            mGlassDisplay = lcdClient.getGlassDisplay(glassDevice);
        }

        if (secondDisplayView != null) {
            Log.d("externalcamera", "secondDisplayView != null");
            mGlassDisplay.createCaptureScreen(activity, secondDisplayView);
        } else {
            // The session is created on first need at 30 fps; the FOV resource is reapplied on
            // every open from fovLevel.
            if (recordingSession == null) {
                recordingSession = RecordingSession.getInstance();
                recordingSession.setFrameRate(30);
            }
            recordingSession.setFovResource((Integer)fovResourceIds.get(fovLevel));
            mGlassDisplay.createCaptureScreen(activity, recordingSession.getView());
        }

        // setSecondDisplayView reopens the display only while this flag is true.
        displayOpen = true;
    }

    /**
     * Does nothing before the SDK is initialised; any failure while listing devices is ignored.
     */
    public static void logDeviceCount()
    {
        if (!sdkInitialized)
            return;

        try {
            List devices = SelvoVelGlass3SDK.getInstance().getGlass3DeviceList();
            Log.d("whl", "Have SelvoVel:" + devices.size());
        }
        catch (Exception t)
        {
            ;
        }

    }

    private void checkProjectSupported(String projectName)
    {
        // A null or empty name marks the device unsupported; otherwise the name is lowercased and
        // checked for three substrings, so "G30-Pro" becomes "g30-pro", matches "g30" and gives
        // false, while a name matching none gives true.
        if (TextUtils.isEmpty(projectName)) {
            deviceSupported = false;
        }
        else {
            String pro = projectName.toLowerCase();
            if (pro.contains("g26x") || pro.contains("g30") || pro.contains("g40")) {
                deviceSupported =false;
            }
            else
                deviceSupported = true;
        }
    }

    /**
     * The flag is set before init, so a second call returns at once. destroy runs first to clear
     * any earlier SDK state. This listener only maintains the static connected flag; device and
     * display handling belongs to connectionListener, registered in initSdk.
     */
    public static void checkAndInitSdk(final Context context)
    {
        CameraLogger.logSelvovel("checkLLVisonGlasses: " + sdkInitialized);
        if (sdkInitialized)
            return;

        sdkInitialized = true;

        SelvoVelGlass3SDK.getInstance().destroy();

        SelvoVelGlass3SDK.getInstance().init(context, new ConnectionStatusListener() {

            @Override
            public void onServiceConnected(List<IGlass3Device> list) {
                CameraLogger.logSelvovel("checkLLVisonGlasses onServiceConnected");
            }

            @Override
            public void onServiceDisconnected() {
                CameraLogger.logSelvovel("checkLLVisonGlasses onServiceDisconnected");
            }

            @Override
            public void onDeviceConnect(IGlass3Device iGlass3Device) {
                CameraLogger.logSelvovel("checkLLVisonGlasses onDeviceConnect");
                connected = true;
            }

            @Override
            public void onDeviceDisconnect(IGlass3Device iGlass3Device) {
                CameraLogger.logSelvovel("checkLLVisonGlasses onDeviceDisconnect");
                connected = false;
            }

            @Override
            public void onError(int i, String s) {
                CameraLogger.logSelvovel("checkLLVisonGlasses onError:" + i+", "+s);
                ZenraVo.sdkInitialized = false;
            }
        });
    }

    /**
     * Stops capture and releases the recording session, so the next openDisplay builds a new
     * session at 30 fps; glassDevice and lcdClient are left as they are.
     */
    private void closeDisplay()
    {
        CameraLogger.logSelvovel("closeGlassDisplay: ");
        displayOpen = false;
        if (mGlassDisplay != null) {
            mGlassDisplay.stopCaptureScreen();
            mGlassDisplay = null;
        }
        if (recordingSession != null)
        {
            recordingSession.release();
            recordingSession = null;
        }
    }

    /**
     * Skips destroy if the SDK was never initialised or was already destroyed; clearing the flag
     * lets checkAndInitSdk initialise again.
     */
    public static void destroySdk()
    {
        CameraLogger.logSelvovel("destroyZenraVo");
        if (!sdkInitialized)
            return;

        sdkInitialized = false;
        SelvoVelGlass3SDK.getInstance().destroy();
    }

    public final static ZenraVo getInstance()
    {
        if (instance == null)
            instance = new ZenraVo();

        return instance;
    }

    public static boolean isConnected()
    {
        return connected;
    }

    public boolean isSupported()
    {
        return deviceSupported;
    }

    public void removeListener(GlassesListener listener)
    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * These setters reach only an existing recording session; before the first openDisplay, or
     * after closeDisplay, the values are dropped.
     */
    public void setRecordPath(String path)
    {
        if (recordingSession != null)
            recordingSession.setRecordPath(path);
    }

    public void setRecordName(String name)
    {
        if (recordingSession != null)
            recordingSession.setRecordName(name);
    }

    public void setResolutionText(String text)
    {
        if (recordingSession != null)
            recordingSession.setResolutionText(text);
    }

    public void setFpsText(String text)
    {
        if (recordingSession != null)
            recordingSession.setFpsText(text);
    }

    /**
     * Passing null switches back to the recording session's view. If the display is open it is
     * closed and reopened, which also replaces the recording session.
     */
    public void setSecondDisplayView(View v)
    {
        secondDisplayView = v;
        if (displayOpen) {
            closeDisplay();
            try {
                openDisplay();
            } catch (BaseException e) {
                e.printStackTrace();
            }
        }
    }

    public void addListener(final GlassesListener listener)
    {
        // Duplicates are detected by identity, so one listener is stored once.
        boolean found = false;
        synchronized (listeners) {
            for (GlassesListener l : listeners)
                if (l == listener) {
                    found = true;
                    break;
                }
            if (!found)
                listeners.add(listener);
        }

        // Posted to the UI thread so a listener added after a device is already held still gets
        // onReady; this happens even when the listener was already registered.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null && glassDevice != null)
                    listener.onReady();
            }
        });

    }

    public void deInitSdk() {
        CameraLogger.logSelvovel("deInitSDK");

        try {
            // Teardown runs on the UI thread; if posting throws, the catch block runs the same
            // steps inline on the calling thread.
            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run() {
                    sdkReady = false;
                    SelvoVelGlass3SDK.getInstance().unRegisterConnectionListener(connectionListener);

                    closeDisplay();
                    glassDevice = null;
                    lcdClient = null;
                }
            });
        }
        catch (Exception e)
        {
            sdkReady = false;
            SelvoVelGlass3SDK.getInstance().unRegisterConnectionListener(connectionListener);

            closeDisplay();
            glassDevice = null;
            lcdClient = null;
        }

    }


    /**
     * @return the connected glasses device, or null when none is connected
     */
    public IGlass3Device getGlassDevice() {
        return glassDevice;
    }

    /**
     * Stores the Activity, then on the UI thread makes sure the SDK is initialised and, only once
     * per sdkReady cycle, registers connectionListener and takes a device the service already
     * reports.
     */
    public void initSdk(Activity context) {
        CameraLogger.logSelvovel("initSDK:" + sdkReady);
        activity = context;

        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run() {
                checkAndInitSdk(activity);
                if (sdkReady) {
                    return;
                }
                SelvoVelGlass3SDK.getInstance().registerConnectionListener(connectionListener);

                try {
                    if (SelvoVelGlass3SDK.getInstance().isServiceConnected()) {
                        List glass3DeviceList = SelvoVelGlass3SDK.getInstance().getGlass3DeviceList();
                        CameraLogger.logSelvovel("Initialized glass3DeviceList:" + glass3DeviceList.size());

                        if (glass3DeviceList.size() > 0) {
                            glassDevice = (IGlass3Device) glass3DeviceList.get(0);
                            CameraLogger.logSelvovel("Initialized isServiceConnected:" + (glassDevice != null));
                            try {
                                openDisplay();
                            } catch (BaseException e) {
                                e.printStackTrace();
                            }

                            notifyReady();
                        }
                    } else {
                        //try later
                        CameraLogger.logSelvovel("Service it not connected yet");
                    }

                    // Set even when no device was found; devices that appear later arrive through
                    // connectionListener.
                    sdkReady = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while probing undoes the registration and display state through
                    // deInitSdk.
                    deInitSdk();
                }
            }
        });



    }
}
