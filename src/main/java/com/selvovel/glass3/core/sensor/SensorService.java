/*
 * Exposes per-device motion and environment sensors to bound clients over a binder interface.
 * Sensors are created when a local connect broadcast arrives, and removed on USB detach or when a
 * client calls release. open waits briefly for that creation, then attaches two dispatchers that
 * fan each sensor frame or head gesture out to the clients registered for that device key. Client
 * listeners sit in per-key RemoteCallbackList maps guarded by stateLock, which also serializes
 * sensor release. A client receives events only after it has registered under a key and open has
 * attached the dispatchers for that sensor.
 */
package com.selvovel.glass3.core.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.glass3.core.R;
import com.selvovel.glass3.library.sensor.ISyncHeadGestureListener;
import com.selvovel.glass3.library.sensor.Sensor;
import com.selvovel.glass3.library.sensor.SensorInfo;
import com.selvovel.glass3.library.sensor.SyncSensorListener;
import com.selvovel.glass3.library.usb.DeviceFilter;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.service.BaseService;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.StringUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SensorService extends BaseService {
    private static final String TAG = SensorService.class.getSimpleName();
    /**
     * Guards the two listener maps and sensor release, so registration, the teardown in onDestroy
     * and the release paths do not interleave.
     */
    private final Object stateLock = new Object();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keyed by device key; each list holds the clients for one device, with a ListenerCookie
     * carrying the sensor bits that client asked for. It is null before onCreate and after
     * onDestroy, which the binder methods and dispatchers check.
     */
    private SparseArray<RemoteCallbackList<ISensorEventListener>> sensorListeners;
    /**
     * Same layout for head gesture clients; their cookies carry no meaningful mask.
     */
    private SparseArray<RemoteCallbackList<IHeadGestureListener>> headGestureListeners;

    /**
     * One-slot hand-off from the connect receiver to open: the receiver offers true after adding a
     * sensor, and open waits on it. With capacity 1, a second offer made while a token is still
     * queued is dropped. The token is not tied to a device key, so open looks the sensor up again
     * after taking it. release and detach clear it so a token left by an earlier connect is not
     * taken later.
     */
    private ArrayBlockingQueue<Boolean> sensorReadyQueue = new ArrayBlockingQueue<>(1);
    private USBMonitor usbMonitor;

    /**
     * Binder stub handed to every client by onBind. The int-returning sensor methods pass straight
     * through to the Sensor for the key, and return -804 when SensorManager has no sensor for that
     * key.
     */
    private ISensorServiceAIDL.Stub binder = new ISensorServiceAIDL.Stub() {

        @Override
        public int setSensorSwitch(int deviceKey, int sensorType) {
            Sensor sensor = SensorManager.getInstance().get(deviceKey);
            if (sensor != null) {
                LogUtil.i(TAG, "setSensorSwitch = " + sensor.getSwitch() + " sensorType = " + sensorType);
                // Returns whatever the sensor reports; the logged value is the switch state from
                // before the change.
                return sensor.setSwitch(sensorType);
            }
            return -804;
        }

        @Override
        public int getSensorSwitch(int deviceKey) {
            Sensor sensor = SensorManager.getInstance().get(deviceKey);
            if (sensor != null) {
                LogUtil.i(TAG, "getSensorSwitch = " + sensor.getSwitch());
                return sensor.getSwitch();
            }
            return -804;
        }

        @Override
        public int resetHeadGesture(int deviceKey) {
            Sensor sensor = SensorManager.getInstance().get(deviceKey);
            if (sensor != null) {
                return sensor.resetHeadGesture();
            }
            return -804;
        }

        @Override
        public int setSensorCalibration(int deviceKey, float[] calibration) {
            Sensor sensor = SensorManager.getInstance().get(deviceKey);
            if (sensor != null) {
                return sensor.setSensorCalibration(calibration);
            }
            return -804;
        }

        @Override
        public boolean registerSensorLister(int deviceKey, int sensorFactor, ISensorEventListener callBack) {
            // A mask of 0 passes this check but matches no bit in dispatch, so such a client never
            // receives events.
            if (null == callBack || sensorFactor < 0) {
                LogUtil.e(TAG, "register Sensor Listener is null");
                return false;
            }

            synchronized (stateLock) {
                // Null only before onCreate or after onDestroy; registration is then refused
                // rather than recreating the map.
                if (null == sensorListeners) {
                    LogUtil.e(TAG, "sensor event Listener is null");
                    return false;
                }

                RemoteCallbackList<ISensorEventListener> listeners = sensorListeners.get(deviceKey);
                // The list for a key is created on first registration and is not removed until
                // onDestroy, so a key may keep an empty list.
                if (null == listeners) {
                    listeners = new RemoteCallbackList<>();
                    sensorListeners.put(deviceKey, listeners);
                }

                // The mask rides along as the RemoteCallbackList cookie, so dispatchSensorInfo can
                // filter per client without a separate lookup table.
                ListenerCookie lc = new ListenerCookie();
                lc.sensorMask = sensorFactor;
                // False when the list has been killed or the client's process has already died.
                return listeners.register(callBack, lc);
            }
        }

        @Override
        public boolean unregisterSensorListener(int deviceKey, ISensorEventListener callBack) {
            if (callBack == null) {
                LogUtil.e(TAG, "unregister Sensor Listener is null");
                return false;
            }
            synchronized (stateLock) {
                if (sensorListeners == null) {
                    LogUtil.e(TAG, "sensor event Listener is null");
                    return false;
                }

                RemoteCallbackList<ISensorEventListener> uvcEventListeners = sensorListeners.get(deviceKey);
                // Fails when the key never had a list or this callback was not registered under
                // it; registering under one key and unregistering under another fails.
                if (null != uvcEventListeners && uvcEventListeners.unregister(callBack)) {
                    return true;
                } else {
                    LogUtil.w(TAG, "unregister sensor Listener is not contains");
                    return false;
                }
            }
        }

        @Override
        public boolean registerHeadGestureLister(int deviceKey, IHeadGestureListener headGestureListener) {
            if (headGestureListener == null) {
                LogUtil.e(TAG, "register gesture Listener is null");
                return false;
            }

            synchronized (stateLock) {
                if (headGestureListeners == null) {
                    LogUtil.e(TAG, "gesture Listener is null");
                    return false;
                }

                RemoteCallbackList<IHeadGestureListener> listeners = headGestureListeners.get(deviceKey);
                if (null == listeners) {
                    listeners = new RemoteCallbackList<>();
                    headGestureListeners.put(deviceKey, listeners);
                }

                // This cookie keeps sensorMask at 0 and is never read by gesture dispatch.
                ListenerCookie lc = new ListenerCookie();
                return listeners.register(headGestureListener, lc);
            }
        }

        @Override
        public boolean unregisterHeadGestureListener(int deviceKey, IHeadGestureListener gestureListener) {
            if (gestureListener == null) {
                LogUtil.e(TAG, "unregister gesture Listener is null");
                return false;
            }
            synchronized (stateLock) {
                if (headGestureListeners == null) {
                    LogUtil.e(TAG, "gesture Listener is null");
                    return false;
                }

                RemoteCallbackList<IHeadGestureListener> listeners = headGestureListeners.get(deviceKey);
                if (null == listeners || !listeners.unregister(gestureListener)) {
                    LogUtil.w(TAG, "unregister gesture Listener is not contains");
                    return false;
                }
                return true;
            }
        }

        @Override
        public int open(UsbDevice device) {
            // On success open returns this same key, which the client then passes to every later
            // call.
            int deviceKey = USBMonitor.getDeviceKey(device);
            try {
                Sensor sensor = SensorManager.getInstance().get(deviceKey);
                if (sensor == null) {
                    LogUtil.w(TAG, "wait 500ms to create sensor");
                    // Covers a client calling open right after the connect broadcast, before the
                    // queued add has run. Example: the sensor is absent, the add runs 200 ms later
                    // and offers true, poll returns true at 200 ms and the lookup is repeated. If
                    // nothing arrives within 500 ms, poll yields null and open returns 0.
                    Boolean result = sensorReadyQueue.poll(500, TimeUnit.MILLISECONDS);
                    // poll returns null on timeout
                    if(Boolean.TRUE.equals(result)) {
                        sensor = SensorManager.getInstance().get(deviceKey);
                    }
                }

                if (sensor != null) {
                    // The dispatchers bind the key, not a listener list, so at each event they
                    // read whatever clients are registered under it at that moment.
                    sensor.setSyncSensorListener(new SensorInfoDispatcher(deviceKey));
                    sensor.setSyncHeadGestureListener(new HeadGestureDispatcher(deviceKey));
                    return deviceKey;
                } else {
                    LogUtil.w(TAG, "get sensor fail");
                }

            } catch (SecurityException e) {
                LogUtil.w(TAG, e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 0 signals failure: no sensor after the wait, a SecurityException, or an interrupt.
            return 0;
        }

        @Override
        public void releaseAll() {
            // Release is handed to queueEvent instead of being run inline in this binder call.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (stateLock) {
                        SensorManager.getInstance().release();
                    }
                }
            }, 0);
        }

        @Override
        public void release(final int deviceKey) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Drops any pending ready token so a later open does not wake on this device's
                    // old connect.
                    sensorReadyQueue.clear();
                    synchronized (stateLock) {
                        Sensor sensor = SensorManager.getInstance().get(deviceKey);
                        if (sensor != null) {
                            // Dispatchers are detached before destroy so the sensor no longer
                            // references this service's listeners once it is gone.
                            sensor.setSyncSensorListener(null);
                            sensor.setSyncHeadGestureListener(null);
                            sensor.destroy();
                            SensorManager.getInstance().remove(deviceKey);
                        }
                    }
                }
            }, 0);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The same stub instance serves every client, so all clients share the listener maps and
        // the ready queue.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The maps are created here, before any client can bind, which is what the null checks in
        // the binder methods rely on.
        sensorListeners = new SparseArray<>();
        headGestureListeners = new SparseArray<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selvovel.glass3.sdk.device.connect");
        intentFilter.addAction("com.selvovel.glass3.sdk.device.disConnect");
        // The connect action is what creates sensors; see connectReceiver.
        localBroadcastManager.registerReceiver(connectReceiver,intentFilter);
        if (usbMonitor == null) {
            usbMonitor = new USBMonitor(getApplicationContext(), deviceConnectListener);
            // Restricts the monitor to devices matching the filter resource; of its callbacks only
            // detach does any work.
            usbMonitor.setDeviceFilter(DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.selvovel_camera_device_filter));
            usbMonitor.register();
        }
    }

    @Override
    public synchronized void onDestroy() {
        // Sensors are released and listener lists killed under the lock, then the maps are nulled
        // so later registrations and dispatches bail out.
        synchronized (stateLock) {
            SensorManager.getInstance().release();
            if (sensorListeners != null) {
                for (int i = 0; i < sensorListeners.size(); i++) {
                    // kill unregisters every callback in the list and makes later register calls
                    // on it return false.
                    sensorListeners.valueAt(i).kill();
                }
                sensorListeners.clear();
                sensorListeners = null;
            }

            if(headGestureListeners != null) {
                for (int i = 0; i < headGestureListeners.size(); i++) {
                    headGestureListeners.valueAt(i).kill();
                }
                headGestureListeners.clear();
                headGestureListeners = null;
            }
        }

        localBroadcastManager.unregisterReceiver(connectReceiver);
        super.onDestroy();
        if (usbMonitor != null) {
            // Unregistered before destroy, undoing the register done in onCreate.
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    /**
     * Turns one SensorInfo frame into separate onSensorChanged calls, one for each sensor type
     * that both the frame and the client's mask contain.
     */
    private class SensorInfoDispatcher implements SyncSensorListener {
        private int deviceKey;
        public SensorInfoDispatcher(int deviceKey) {
            this.deviceKey = deviceKey;
        }

        @Override
        public void onSensorChanged(SensorInfo info) {
            dispatchSensorInfo(info);
        }

        private void dispatchSensorInfo(SensorInfo info) {
            try {
                if(sensorListeners == null) {
                    LogUtil.e(TAG, "sensor service is destroyed.");
                    return;
                }
                RemoteCallbackList<ISensorEventListener> listeners = sensorListeners.get(deviceKey);
                if(listeners == null) {
                    return;
                }

                // beginBroadcast and finishBroadcast must pair; the per-client catch below stops
                // one client's exception from skipping finishBroadcast.
                int count = listeners.beginBroadcast();
                for(int i = 0; i < count; i++) {
                    try{
                        ISensorEventListener listener = listeners.getBroadcastItem(i);
                        // Skips clients whose process has died since they registered.
                        if(listener == null || !listener.asBinder().isBinderAlive()) {
                            continue;
                        }
                        ListenerCookie cookie = (ListenerCookie) listeners.getBroadcastCookie(i);

                        Integer sensorMask = cookie.sensorMask;
                        // info.mark lists which readings this frame carries; a type goes out only
                        // when its bit is set both here and in the client's mask. Example: mask 9
                        // (acceleration and gyroscope) against mark 5 (acceleration and
                        // magnetometer) yields only the type 1 event.
                        Integer sensorInfoMask = info.mark;
                        if (SensorType.isExistAcclerationType(sensorMask) && SensorType.isExistAcclerationType(sensorInfoMask)) {
                            // The first argument and the event type both equal the SensorType bit
                            // for that reading: acceleration 1, gravity 2, and so on up to light
                            // 128.
                            listener.onSensorChanged(1, new SensorEvent(1, info.acceleration, info.acceleration.length, info.acceleration_status));
                        }

                        if(SensorType.isExistGravityType(sensorMask) && SensorType.isExistGravityType(sensorInfoMask)) {
                            listener.onSensorChanged(2, new SensorEvent(2, info.gravity, info.gravity.length, info.gravity_status));
                        }

                        if(SensorType.isExistMagnetometerType(sensorMask) && SensorType.isExistMagnetometerType(sensorInfoMask)) {
                            listener.onSensorChanged(4, new SensorEvent(4, info.magnetometer, info.magnetometer.length, info.magnetometer_status));
                        }

                        if(SensorType.isExistGyroscopeType(sensorMask) && SensorType.isExistGyroscopeType(sensorInfoMask)) {
                            listener.onSensorChanged(8, new SensorEvent(8, info.gyroscope, info.gyroscope.length, info.gyroscope_status));
                        }

                        if(SensorType.isExistTemperatureType(sensorMask) && SensorType.isExistTemperatureType(sensorInfoMask)) {
                            // Temperature and light are scalars, so each is wrapped in a
                            // one-element array and sent with status 0.
                            float[] values = new float[1];
                            values[0] = info.temperature;
                            listener.onSensorChanged(32, new SensorEvent(32, values, values.length, 0));
                        }

                        if(SensorType.isExistEulerType(sensorMask) && SensorType.isExistEulerType(sensorInfoMask)) {
                            listener.onSensorChanged(64, new SensorEvent(64, info.euler, info.euler.length, info.orientation_status));
                        }

                        if(SensorType.isExistLightType(sensorMask) && SensorType.isExistLightType(sensorInfoMask)) {
                            float[] values = new float[1];
                            values[0] = info.light;
                            listener.onSensorChanged(128, new SensorEvent(128, values, values.length, 0));
                        }
                    }catch (Exception e) {
                        // Logged and the loop continues, so the remaining clients still get this
                        // frame.
                        LogUtil.e(TAG, "Failed to call ISensorEventListener#onSensorChanged", e);
                    }
                }
                listeners.finishBroadcast();

            }catch (Exception e){
                LogUtil.e(TAG, "failed to call handleSensorEvent");
            }
        }
    }

    /**
     * Forwards each head gesture code from the sensor to every client registered under the same
     * device key.
     */
    private class HeadGestureDispatcher implements ISyncHeadGestureListener {
        private int deviceKey;
        public HeadGestureDispatcher(int deviceKey) {
            this.deviceKey = deviceKey;
        }

        @Override
        public void onHeadGestureChanged(int gesture) {
            dispatchHeadGesture(gesture);
        }

        private void dispatchHeadGesture(int gesture) {
            try {
                if(headGestureListeners == null) {
                    LogUtil.e(TAG, "sensor service is destroyed.");
                    return;
                }
                RemoteCallbackList<IHeadGestureListener> listeners = headGestureListeners.get(deviceKey);
                if(listeners == null) {
                    // Gestures for a key with no registrations are dropped with only this log
                    // line.
                    LogUtil.e(TAG, "gesture listener not register");
                    return;
                }

                // Unlike sensor dispatch, there is no per-listener catch, so one failing client
                // ends this broadcast; finishBroadcast still runs.
                int count = listeners.beginBroadcast();
                try {
                    for(int i = 0; i < count; i++) {
                        IHeadGestureListener listener = listeners.getBroadcastItem(i);
                        listener.onHeadGesture(gesture);
                    }
                } finally {
                    listeners.finishBroadcast();
                }

            }catch (Exception e){
                LogUtil.e(TAG, "failed to call handleHeadGesture");
            }
        }
    }

    /**
     * Creates sensors: on the connect action it queues adding a sensor for the device's key to
     * SensorManager, then signals sensorReadyQueue. Both the action and the "device" extra must be
     * present; otherwise the intent is only logged.
     */
    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final UsbDevice device = intent.getParcelableExtra("device");
            if(!StringUtil.isEmpty(action) && null != device) {
                if("com.selvovel.glass3.sdk.device.connect".equals(action)) {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            int deviceKey = USBMonitor.getDeviceKey(device);
                            // The add runs before the offer, so when open takes the token the
                            // sensor for this key is already in SensorManager.
                            SensorManager.getInstance().add(deviceKey);
                            sensorReadyQueue.offer(true);
                        }
                    }, 0);
                }
                else if("com.selvovel.glass3.sdk.device.disConnect".equals(action)) {

                }
            } else {
                LogUtil.w(TAG,"local receiver parameters is null. action = "+action+" device="+device);
            }
        }
    };

    /**
     * Of the monitor callbacks only detach acts; it clears the ready token and tears down the
     * sensor the same way release does.
     */
    private final USBMonitor.OnDeviceConnectListener deviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) { }

        @Override
        public void onDettach(final UsbDevice device) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    sensorReadyQueue.clear();
                    int deviceKey = USBMonitor.getDeviceKey(device);
                    Sensor sensor = SensorManager.getInstance().get(deviceKey);
                    if (sensor != null) {
                        sensor.setSyncSensorListener(null);
                        sensor.setSyncHeadGestureListener(null);
                        sensor.destroy();
                        SensorManager.getInstance().remove(deviceKey);
                    }
                }
            }, 0);
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {

        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {

        }

        @Override
        public void onCancel(UsbDevice device) {

        }
    };
    /**
     * Per-registration data stored as the RemoteCallbackList cookie.
     */
    private static class ListenerCookie {
        int sensorMask;
    }
}
