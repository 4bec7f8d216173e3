/*
 * Wraps one native AI engine instance for a single channel. The constructor creates the native
 * handle. Most engine calls pass that handle through, and once it is cleared they return -702 or
 * -701 instead. Result frames come from a CommandProxy into resultCallback, which queues a
 * Dispatcher on a single-thread executor, but only while registered. The Dispatcher checks the
 * frame's first byte against serviceType, then hands the frame to the IOnAiResultCallback stored
 * under "channel_subCommand". registerCallbackForService must run before any frame is delivered,
 * and destroy stops delivery before it frees the native handle.
 */
package com.selvovel.glass3.library.ai;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selvovel.glass3.library.ai.callbacks.IOnAiResultCallback;
import com.selvovel.glass3.library.proxy.CommandProxy;
import com.selvovel.glass3.library.proxy.CommandProxyManager;
import com.selvovel.glass3.library.proxy.IOnResultCallback;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class Ai {

    static {
        // Runs when the class is initialized, so the native methods below are bound before the
        // constructor calls nativeCreate.
        System.loadLibrary("ai");
    }

    private static final String TAG = Ai.class.getSimpleName();

    private int serviceType;

    private long nativeHandle;

    /**
     * Kept in 0..255 so it matches the data[1] & 0xFF part of Dispatcher keys; for example ch 300
     * is stored as 44, while nativeCreate still receives 300.
     */
    private int channel;
    private int proxyType;

    /**
     * Scratch buffer reused by registerResultCallback and removeCallback to build keys without a
     * new builder per call.
     */
    private StringBuilder keyBuilder = new StringBuilder();

    protected Ai(int apt, int ch) {
        proxyType = apt;
        channel = ch & 0xFF;
        nativeHandle = nativeCreate(ch);

        // One worker with an unbounded queue, so frames are handed to callbacks one at a time in
        // arrival order.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

            AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, String.format("Ai-%d-%d", channel, counter.getAndIncrement()));
            }
        });

        // Lets the single core thread end after 60 idle seconds, so no thread lingers when no
        // frames arrive.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Clears isRegistered under the lock first, so resultCallback stops queuing work before the
     * executor is shut down and the native handle is freed.
     */
    public synchronized void destroy() {

        lock.lock();
        isRegistered = false;
        lock.unlock();

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }

        if (commandProxy != null) {
            commandProxy = null;
        }
    }

    public int detectFromFrame(@NonNull byte[] data) {
        if (nativeHandle != 0) {
            // Passes the array length separately for the native side; returns -702 when the handle
            // has been destroyed.
            return nativeDetectFromFrame(nativeHandle, data, data.length);
        }
        return -702;
    }

    /**
     * The native call reports through a callback, and a one-slot queue carries the value back to
     * this thread. A null or empty resource becomes "". If nothing arrives within 300 ms, poll
     * returns null, so callers can get null as well as "".
     */
    public String getOsResource() {
        if (nativeHandle != 0) {
            final ArrayBlockingQueue<String> result = new ArrayBlockingQueue<>(1);
            nativeGetOsResource(nativeHandle, new IOnOsResourceCallback() {
                @Override
                public void onOsResourceAvailable(String resource) {
                    if (TextUtils.isEmpty(resource)) {
                        result.add("");
                        return;
                    }
                    result.add(resource);
                }
            });
            try {
                return result.poll(300, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return "";
            }
        }
        return "";
    }

    public int loadModel(@NonNull byte[] data) {
        if (nativeHandle != 0) {
            return nativeLoadModel(nativeHandle, data, data.length);
        }
        return -702;
    }

    /**
     * serviceType is stored even without a handle, but the proxy registration and isRegistered are
     * set only while the native handle exists.
     */
    public void registerCallbackForService(int serviceType) {
        this.serviceType = serviceType;
        if (nativeHandle != 0) {
            commandProxy = CommandProxyManager.getInstance().getCommandProxy(proxyType);
            commandProxy.registerResultCallback(this.serviceType, resultCallback);

            lock.lock();
            try {
                isRegistered = true;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The key joins channel and subCommand, for example channel 5 and subCommand 3 give "5_3". A
     * second registration for the same key replaces the first.
     */
    public void registerResultCallback(int subCommand, IOnAiResultCallback callback) {
        keyBuilder.setLength(0);

        callbacks.put(keyBuilder.append(channel).append("_").append(subCommand).toString(), callback);
    }

    public void removeCallback(int subCommand) {
        keyBuilder.setLength(0);

        callbacks.remove(keyBuilder.append(channel).append("_").append(subCommand).toString());
    }

    /**
     * Needs no handle, so it works before creation and after destroy.
     */
    public int resultCodeMapping(int resultCode) {
        return nativeResultCodeMapping(resultCode);
    }

    public int sendExtras(@NonNull String extras) {
        if (nativeHandle != 0) {
            return nativeSendExtras(nativeHandle, extras);
        }
        return -702;
    }

    public int setIdentificationStatus(boolean open) {
        if (nativeHandle != 0) {
            return nativeIdentificationStatus(nativeHandle, open);
        }
        return -701;
    }

    public int setPause() {
        if (nativeHandle != 0) {
            return nativePause(nativeHandle);
        }
        return -701;
    }

    public int setReDetect() {
        if (nativeHandle != 0) {
            return nativeReDetect(nativeHandle);
        }
        return -701;
    }

    public int setResume() {
        if (nativeHandle != 0) {
            return nativeResume(nativeHandle);
        }
        return -701;
    }

    public int start(int dynamicRunning) {
        if (nativeHandle != 0) {
            return nativeStart(nativeHandle);
        }
        return -702;
    }

    public int stop(int dynamicRunning) {
        if (nativeHandle != 0) {
            return nativeStop(nativeHandle);
        }
        return -702;
    }

    public int syncCameraSizeMode() {
        return nativeSyncCameraSizeMode(nativeHandle);
    }

    /**
     * Drops isRegistered before detaching from the proxy, so a frame that arrives in between is
     * ignored rather than queued.
     */
    public void unRegisterCallback() {

        lock.lock();
        isRegistered = false;
        lock.unlock();

        if (commandProxy != null) {
            commandProxy.unRegisterResultCallback(serviceType, resultCallback);
            commandProxy = null;
        }
    }

    private final native static long nativeCreate(int ch);

    private final native static void nativeDestroy(long handle);

    private final native static int nativeDetectFromFrame(long handle, byte[] data, int length);

    private final native static void nativeGetOsResource(long handle, IOnOsResourceCallback callback);

    private final native static int nativeLoadModel(long handle, byte[] data, int length);

    private final native static int nativeResultCodeMapping(int resultCode);

    private final native static int nativeSendExtras(long handle, String extras);

    private final native static int nativeIdentificationStatus(long handle, boolean open);

    private final native static int nativePause(long handle);

    private final native static int nativeReDetect(long handle);

    private final native static int nativeResume(long handle);

    private final native static int nativeStart(long handle);

    private final native static int nativeStop(long handle);

    private final native static int nativeSyncCameraSizeMode(long handle);

    private ThreadPoolExecutor executor;

    private CommandProxy commandProxy;

    private ReentrantLock lock = new ReentrantLock();
    private boolean isRegistered = false;

    /**
     * Checks the flag and the executor under the same lock destroy uses. A concurrent destroy
     * therefore either happens first, and the frame is dropped, or waits until the task is queued.
     * Exceptions from queuing are logged, not rethrown.
     */
    private final IOnResultCallback resultCallback = new IOnResultCallback() {

        @Override
        public void onFrameAvailable(byte[] data) {
            try {
                lock.lock();
                if (isRegistered) {
                    if (executor != null && !executor.isShutdown()) {
                        executor.execute(new Dispatcher(serviceType, data, callbacks));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(Ai.TAG, e);
            } finally {
                lock.unlock();
            }
        }
    };

    private final ConcurrentHashMap<String, IOnAiResultCallback> callbacks = new ConcurrentHashMap<String, IOnAiResultCallback>();

    /**
     * Captures serviceType when the frame is queued and shares the live callbacks map, so
     * callbacks changed later are still seen.
     */
    private static class Dispatcher implements Runnable {

        byte[] data = null;
        private ConcurrentHashMap<String, IOnAiResultCallback> callbacks;
        private int serviceType = -1;
        private StringBuilder keyBuilder = new StringBuilder();

        public Dispatcher(int serviceType, byte[] data, ConcurrentHashMap<String, IOnAiResultCallback> callbacks) {
            this.data = data;
            this.serviceType = serviceType;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            if (data == null || data.length == 0) return;
            // This reads data[0] before the length check; empty arrays are dropped above.
            if (data[0] != serviceType) {
                LogUtil.e(Ai.TAG, String.format("Dispatcher error!!!ServiceType should be %d,but it is %d",
                        serviceType, data[0]));
                return;
            }
            // Bytes 1 and 2 form the lookup key, so shorter frames cannot be routed.
            if (data.length < 3) {
                LogUtil.e(Ai.TAG, "Ai wrong data!!!");
                return;
            }
            Set<String> keys = callbacks.keySet();

            keyBuilder.setLength(0);
            // Byte 1 is read unsigned and byte 2 signed. A frame starting {serviceType, (byte)
            // 0x85, (byte) 0xFF} gives key "133_-1", so it only matches subCommand -1.
            String key = keyBuilder.append(data[1] & 0xFF).append("_").append(data[2]).toString();

            // Frames with no registered callback are dropped silently.
            if (!keys.contains(key)) return;

            IOnAiResultCallback callback = callbacks.get(key);
            // Guards against a callback removed between the contains check and get.
            if (callback != null) {
                callback.onFrameAvailable(data[1] & 0xFF, data[2], data);
            }
        }

    }

    static String getTag() {
        return TAG;
    }
}
