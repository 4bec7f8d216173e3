/*
 * Runs a bound service that links USB key devices to remote key event listeners. Local connect and
 * disconnect broadcasts create or destroy Key objects in KeyManager through queueEvent. open looks
 * up the Key for a device, waiting up to 500 ms for a connect to arrive, then attaches a
 * DeviceKeyListener that forwards each key change to every IKeyEventListener registered for that
 * device key. Listener lists sit in a SparseArray keyed by device key and guarded by lock;
 * onCreate builds it and onDestroy kills and nulls it, after which registration and dispatch
 * return early.
 */
package com.selvovel.glass3.core.key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvovel.glass3.library.key.Key;
import com.selvovel.glass3.library.key.KeyInfo;
import com.selvovel.glass3.library.key.SyncKeyListener;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.service.BaseService;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.StringUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class KeyService extends BaseService {
    private static final String TAG = "KeyService";

    static String getTag() {
        return TAG;
    }

    private final Object lock = new Object();
    /**
     * A one-slot signal. A connect offers true, and that offer is dropped if a signal is already
     * waiting. open waits on the signal, and a disconnect clears it.
     */
    private ArrayBlockingQueue<Boolean> deviceReadyQueue = new ArrayBlockingQueue<>(1);

    /**
     * Maps a device key to its callbacks. It is null before onCreate and after onDestroy, so every
     * access checks for null under lock.
     */
    private SparseArray<RemoteCallbackList<IKeyEventListener>> listenerLists;

    private IKeyServiceAIDL.Stub binder = new IKeyServiceAIDL.Stub() {
        @Override
        public int open(UsbDevice device) {
            int deviceKey = USBMonitor.getDeviceKey(device);
            try {
                Key key = KeyManager.getInstance().get(deviceKey);
                if (key == null) {
                    // 设备未注册，等待设备自动注册
                    LogUtil.w(TAG, "wait 500ms to create sensor");
                    // Any connect signal wakes this wait, even one for another device, so the Key
                    // is looked up again and can still be null. A timeout returns null and leaves
                    // key null.
                    Boolean poll = deviceReadyQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (poll != null && poll) {
                        key = KeyManager.getInstance().get(deviceKey);
                    }
                }
                if (key != null) {
                    // Each open replaces the Key's listener with a fresh DeviceKeyListener bound
                    // to this device key.
                    key.setSyncKeyListener(new DeviceKeyListener(deviceKey));
                    // Callers pass the returned device key to register and release; 0 signals
                    // failure.
                    return deviceKey;
                }
                LogUtil.w(TAG, "get keyEvent fail");
                return 0;
            } catch (SecurityException e) {
                LogUtil.w(TAG, e);
            } catch (InterruptedException e) {
                // An interrupted wait falls through to return 0, just as a timeout does.
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public boolean registerKeyEventLister(int deviceKey, IKeyEventListener listener) {
            if (listener == null) {
                LogUtil.e(TAG, "register Key Listener is null");
                return false;
            } else {
                synchronized (lock) {
                    if (listenerLists == null) {
                        LogUtil.e(TAG, "Key event Listener is null");
                        return false;
                    }
                    RemoteCallbackList<IKeyEventListener> callbackList = listenerLists.get(deviceKey);
                    // A device's list is created on its first registration, so registering does
                    // not require open to have succeeded.
                    if (callbackList == null) {
                        callbackList = new RemoteCallbackList<>();
                        listenerLists.put(deviceKey, callbackList);
                    }
                    // RemoteCallbackList.register returns false when the listener's process has
                    // already died or the list has been killed.
                    return callbackList.register(listener);
                }
            }
        }

        @Override
        public void release(final int deviceKey) {
            // The work runs later through queueEvent with delay 0, so the binder call returns
            // before the Key is destroyed.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        Key key = KeyManager.getInstance().get(deviceKey);
                        if (key != null) {
                            // The listener is cleared before destroy, and the device's listener
                            // list is removed even when no Key was found.
                            key.setSyncKeyListener(null);
                            key.destroy();
                            KeyManager.getInstance().remove(deviceKey);
                        }
                        listenerLists.remove(deviceKey);
                    }
                }
            }, 0);
        }

        @Override
        public void releaseAll() {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Destroys every Key but leaves the registered listener lists in place.
                        KeyManager.getInstance().release();
                    }
                }
            }, 0);
        }

        @Override
        public boolean unregisterKeyEventListener(int deviceKey, IKeyEventListener listener) {
            if (listener == null) {
                LogUtil.e(TAG, "unregister Key Listener is null");
                return false;
            } else {
                synchronized (lock) {
                    if (listenerLists == null) {
                        LogUtil.e(TAG, "Key event Listener is null");
                        return false;
                    }
                    RemoteCallbackList<IKeyEventListener> callbackList = listenerLists.get(deviceKey);
                    // A device with no list yields false without calling unregister.
                    boolean unregister = callbackList != null && callbackList.unregister(listener);
                    if (!unregister) {
                        LogUtil.w(TAG, "unregister Key Listener is not contains");
                    }
                    return unregister;
                }
            }
        }
    };

    /**
     * Bound to one device key. The callback list is looked up on each event, so listeners
     * registered after open still receive events.
     */
    private class DeviceKeyListener implements SyncKeyListener {
        private int deviceKey;

        public DeviceKeyListener(int key) {
            this.deviceKey = key;
        }

        private void dispatchKeyInfo(KeyInfo info) {
            RemoteCallbackList<IKeyEventListener> keyEventListeners;
            // The whole broadcast holds lock, so register, unregister and release wait until every
            // listener call has returned.
            synchronized (lock) {
                if (listenerLists == null) {
                    LogUtil.e(TAG, "Key service is destroyed.");
                    return;
                }
                keyEventListeners = listenerLists.get(deviceKey);
                if (keyEventListeners == null) {
                    LogUtil.e(TAG, "Key listener not register");
                    return;
                }
                // beginBroadcast takes a snapshot of the callbacks and must be paired with
                // finishBroadcast before the next broadcast on this list.
                int size = keyEventListeners.beginBroadcast();
                for (int i = 0; i < size; ++i) {
                    try {
                        IKeyEventListener listener = keyEventListeners.getBroadcastItem(i);
                        listener.onKeyChanged(info.getStatus(), info.getNumber());
                    } catch (Exception e) {
                        LogUtil.e(TAG, "failed to call IKeyEventListener#onKeyChanged");
                    }
                }
                keyEventListeners.finishBroadcast();
            }
        }

        @Override
        public void onKeyChanged(KeyInfo info) {
            dispatchKeyInfo(info);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The map is created here, before any client can bind and register.
        listenerLists = new SparseArray<>();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selvovel.glass3.sdk.device.connect");
        filter.addAction("com.selvovel.glass3.sdk.device.disConnect");
        broadcastManager.registerReceiver(usbReceiver, filter);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            KeyManager.getInstance().release();
            if (listenerLists != null) {
                final int n = listenerLists.size();
                for (int i = 0; i < n; ++i) {
                    RemoteCallbackList<IKeyEventListener> listeners = listenerLists.valueAt(i);
                    //Unregister all callbacks of this list.
                    listeners.kill();
                }
                listenerLists.clear();
                listenerLists = null;
            }
        }
        // The receiver is unregistered last, after the Keys are gone.
        broadcastManager.unregisterReceiver(usbReceiver);
    }

    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final UsbDevice device = intent.getParcelableExtra("device");
            // A broadcast missing either its action or its device extra is ignored.
            if (StringUtil.isEmpty(action) || device == null) {
                LogUtil.w(getTag(), "local receiver parameters is null. action = " + action + " " +
                        "device" + "=" + device);
                return;
            }
            if ("com.selvovel.glass3.sdk.device.connect".equals(action)) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        int key = USBMonitor.getDeviceKey(device);
                        KeyManager.getInstance().add(key);
                        // The signal is offered only after the Key is added, so an open woken by
                        // it finds the Key.
                        deviceReadyQueue.offer(true);
                    }
                }, 0);
            } else if ("com.selvovel.glass3.sdk.device.disConnect".equals(action)) {
                // Clearing happens at once, outside the queue, so a stale connect signal cannot
                // wake a later open.
                deviceReadyQueue.clear();
                LogUtil.i(TAG, "KeyService#onDisconnect: " + device.getVendorId() + " " +
                        "" + device.getProductId());
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        int key = USBMonitor.getDeviceKey(device);
                        // Repeats the Key teardown in release but keeps the device's listener
                        // list, so registrations survive a reconnect.
                        Key k = KeyManager.getInstance().get(key);
                        if (k != null) {
                            k.setSyncKeyListener(null);
                            k.destroy();
                            KeyManager.getInstance().remove(key);
                        }
                    }
                }, 0);
            }
        }
    };
}
