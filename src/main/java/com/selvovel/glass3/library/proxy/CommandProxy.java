/*
 * Wraps a native command channel to a connected device. commandProxyInit starts the native side
 * and, only when it returns 0, creates a CallbackDispatcher that registers itself as the native
 * data callback; each incoming frame is copied, prefixed with its type byte and delivered on a
 * three-thread pool to the IOnResultCallback lists registered for that type. Several commands
 * return -1 until init has succeeded and otherwise forward to a native call. The sync methods turn
 * native callbacks into blocking results by offering the reply to a one-slot queue and polling it
 * with a short timeout, caching device and firmware info in fields. commandProxyDestroy stops the
 * dispatcher, clears those caches and releases the native side.
 */
package com.selvovel.glass3.library.proxy;

import com.selvovel.glass3.library.boot.DeviceInfo;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glass3.library.boot.IBootSnCallback;
import com.selvovel.glass3.library.boot.ISyncDeviceInfoCallback;
import com.selvovel.glass3.library.boot.ISyncFirmwareInfoCallback;
import com.selvovel.glxss.common.thread.threadpool.IExecutor;
import com.selvovel.glxss.common.thread.threadpool.ThreadExecutor;
import com.selvovel.glxss.common.thread.threadpool.ThreadPools;
import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.MathUtils;
import com.selvovel.glxss.common.utils.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandProxy {


    private static final String tag = CommandProxy.class.getSimpleName();

    /**
     * Hardware names, compared against the trimmed Hardware value from cpuinfo; a match makes init
     * pass true as its last native argument. Filled once in the static block.
     */
    private static final ArrayList<String> supportedSocs = new ArrayList<>();

    /**
     * Set only when native init returns 0 and cleared by destroy; gates banConnection,
     * enterBootloader, getFirmwareLog, handshake, reStart and the callback form of readSnCode.
     */
    private boolean initialized;
    /**
     * Replaced on each successful init and nulled on destroy; the swap in init and destroy, and
     * registerResultCallback and removeCallbacks, run under lock.
     */
    private CallbackDispatcher callbackDispatcher;
    /**
     * Cached result of the device info sync calls; cleared on destroy so the next sync asks the
     * device again.
     */
    private DeviceInfo deviceInfo;
    /**
     * Cached firmware info; once set, syncFirmwareInfo() returns it without a native request until
     * destroy clears it.
     */
    private FirmwareInfo firmwareInfo;
    /**
     * Pending delayed handshake worker; destroy interrupts it if it is still set.
     */
    private Thread handshakeThread;
    /**
     * Set by getFirmwareLog before the native request so dataCallback knows where to append the
     * log text.
     */
    private String firmwareLogPath;

    /**
     * Guards replacing and nulling callbackDispatcher against concurrent registration and removal.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * 用于接收底层返回的调试数据
     */
    private final IDataCallback dataCallback = new IDataCallback() {
        // Decodes each chunk as UTF-8 and appends it to firmwareLogPath; chunks arriving while the
        // path is null are dropped, and write failures are only printed.
        public void updateData(int cmd, ByteBuffer bb) {
            try {
                String data = Charset.forName("utf-8").decode(bb).toString();
                if ((firmwareLogPath != null)) appendToFile(data, new File(firmwareLogPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    static {
        // Native libraries are loaded once, when the class is first initialized; every native
        // method below needs them.
        System.loadLibrary("selvovel_usb100");
        System.loadLibrary("common");
        System.loadLibrary("data");
        System.loadLibrary("command-proxy");

        supportedSocs.add("Hisilicon Kirin970");
    }


    /**
     * Protected, so instances are created by CommandProxyManager in this package (or by
     * subclasses) and then initialized with commandProxyInit.
     */
    protected CommandProxy() {
    }

    /**
     * Returns true if the file already exists and false for null or a failed mkdirs; otherwise it
     * returns the result of createNewFile after creating any missing parent directories.
     */
    public static boolean createFile(File path) throws IOException {
        if (path == null) return false;
        if (path.exists()) return true;
        File dir = path.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        return path.createNewFile();
    }

    private native void nativeBanConnection();

    /**
     * Silently does nothing before init.
     */
    public void banConnection() {

        if (!isInit()) return;

        nativeBanConnection();
    }


    /**
     * Unlike the bootloader and restart commands, this forwards without checking initialized.
     */
    public int checkSensorHubUpgrade() {

        return nativeSyncSensorHubUpgradeStatus();
    }

    /**
     * Interrupts a pending handshake first, so its delayed native call is skipped if the thread is
     * still sleeping. The dispatcher is then stopped under lock, which shuts its pool down, clears
     * all callbacks and detaches the native data callback. The native side is destroyed last.
     */
    public void commandProxyDestroy() {
        if (handshakeThread != null && !handshakeThread.isInterrupted()) {
            handshakeThread.interrupt();
            handshakeThread = null;
        }

        lock.lock();
        try {
            if (callbackDispatcher != null) {
                callbackDispatcher.stopPolling();
                callbackDispatcher = null;
            }
        } finally {
            lock.unlock();
        }

        initialized = false;
        deviceInfo = null;
        firmwareInfo = null;
        nativeCommandProxyDestroy();
    }

    private static final native void nativeCommandProxyDestroy();

    /**
     * Returns the native result, where 0 means success; an exception thrown by the native call
     * leaves ret at -1. On success any previous dispatcher is stopped before a new one is built,
     * because each dispatcher registers itself as the native data callback and owns its own thread
     * pool.
     */
    protected int commandProxyInit(int port, int flag, int clientId, int vid, int pid, String udid) {
        int ret = -1;

        try {
            // The last argument tells native code whether this device's hardware string is in
            // supportedSocs.
            ret = nativeCommandProxyInit(port, flag, clientId, vid, pid, udid, supportedSocs.contains(readHardware()));
        } catch (Exception e) {
            LogUtil.w(tag, e);
        }
        if (ret == 0) {

            if (callbackDispatcher != null) {
                callbackDispatcher.stopPolling();
                callbackDispatcher = null;
            }
            lock.lock();
            try {
                callbackDispatcher = new CallbackDispatcher();
                callbackDispatcher.startPolling();
            } finally {
                lock.unlock();
            }

        }

        // initialized is set only after the dispatcher is polling, so commands that pass the init
        // check find a ready dispatcher.
        if (ret == 0) {
            initialized = true;
        }
        return ret;
    }

    private static final native int nativeCommandProxyInit(int port, int flag, int clientId,
                                                           int vid, int pid, String udid, boolean is970);

    public int enterBootloader() {
        if (!initialized) return -1;
        return nativeEnterBootloader(0);
    }

    /**
     * Same as enterBootloader, but passes 2 to the native call instead of 0.
     */
    public int enterBootloader2() {
        if (!initialized) return -1;
        return nativeEnterBootloader(2);
    }

    private static final native int nativeEnterBootloader(int type);

    /**
     * Stores the path before the request so the log data that arrives through dataCallback is
     * appended to that file; returns -1 before init.
     */
    public int getFirmwareLog(String plPath) {
        int ret = -1;
        if (!initialized) return ret;
        firmwareLogPath = plPath;
        return nativeGetFirmwareLog(dataCallback);
    }

    private static final native int nativeGetFirmwareLog(IDataCallback dataCallback);

    /**
     * Returns 0 as soon as the thread starts. The native handshake runs on that thread after a
     * one-second delay, and its result is discarded.
     */
    public int handshake() {
        int ret = -1;
        if (!initialized) return ret;
        handshakeThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000L);
                    nativeHandshake(1000L);
                } catch (InterruptedException ignored) {
                }
            }
        };
        handshakeThread.start();
        return 0;
    }

    private static final native int nativeHandshake(long time);

    public boolean isInit() {
        return initialized;
    }

    public int reStart(int what) {
        int ret = -1;
        if (!initialized) return ret;
        return nativeRestart(what);
    }

    private static final native int nativeRestart(int what);

    /**
     * The one-shot callback is registered under key 7 before the native request is sent, so a
     * reply cannot arrive before its listener exists. The returned value is only the native
     * request status; the serial number arrives later through snCallback, always with 0 as the
     * first argument. The second argument is the BSN string, or null for a short frame, a bad
     * length, a missing BSN or JSON that does not parse.
     */
    public int readSnCode(IBootSnCallback snCallback) {
        int ret = -1;
        if (!initialized) return ret;
        // Without a dispatcher the request is still sent, but snCallback is never called.
        if (callbackDispatcher != null) {
            IOnResultCallback snCodeCallback = new IOnResultCallback() {
                @Override
                public void onFrameAvailable(byte[] frame) {
                    // Removed before parsing so a later frame with the same key does not reach
                    // this callback again.
                    callbackDispatcher.removeCallback(7, this);

                    if (frame == null || frame.length < 5) {
                        snCallback.onSnCallback(0, null);
                        return;
                    }
                    // Byte 0 is the type, the length is read from offset 1, and the JSON payload
                    // starts at byte 5.
                    int length = MathUtils.bytesToIntLow(frame, 1);
                    // The payload must fit after the 5-byte header: a 25-byte frame allows a
                    // length from 0 to 20.
                    if (length < 0 || length > frame.length - 5) {
                        LogUtil.e("Read sn error: invalid length " + length);
                        snCallback.onSnCallback(0, null);
                        return;
                    }

                    byte[] data = new byte[length];
                    System.arraycopy(frame, 5, data, 0, data.length);

                    String jstr = new String(data);

                    try {
                        JSONObject jo = new JSONObject(jstr);
                        if (jo.has("BSN")) {
                            snCallback.onSnCallback(0, jo.getString("BSN"));
                        } else {
                            snCallback.onSnCallback(0, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.e("Read sn error:" + e.toString());
                        snCallback.onSnCallback(0, null);
                    }
                }
            };
            callbackDispatcher.addCallback(7, snCodeCallback);
        }
        ret = nativeReadSnCode();
        return ret;
    }

    private static final native int nativeReadSnCode();

    /**
     * Returns -1 if the native call throws; there is no init check.
     */
    public int reboot() {
        int ret = -1;
        try {
            ret = nativeReboot();
        } catch (Exception e) {
            return ret;
        }
        return ret;
    }

    private native int nativeReboot();

    /**
     * Ignored when no dispatcher exists, for example before init or after destroy. Callbacks added
     * here are dropped when the dispatcher stops, so they must be registered again after each
     * init.
     */
    public final void registerResultCallback(int type, IOnResultCallback cb) {
        lock.lock();
        try {
            if (callbackDispatcher != null) callbackDispatcher.addCallback(type, cb);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Removes one registration stored under exactly this type key.
     */
    public void removeCallback(int type, IOnResultCallback callback) {
        if (callbackDispatcher != null) callbackDispatcher.removeCallback(type, callback);
    }

    /**
     * Drops the whole list for this type and every key that begins with the type followed by an
     * underscore.
     */
    public void removeCallbacks(int type) {
        lock.lock();
        try {
            if (callbackDispatcher != null) callbackDispatcher.removeServiceCallbacks(type);
        } finally {
            lock.unlock();
        }
    }


    public int setAESKey(byte[] key, int length) {
        return nativeSetAESKey(key, length);
    }

    private static final native int nativeSetAESKey(byte[] key, int length);

    /**
     * Sends the UTF-8 bytes together with their length to native code.
     */
    public int setFactoryInfo(String factoryInfo) {
        byte[] data = null;
        try {
            data = factoryInfo.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return nativeSetFactoryInfo(data, data.length);
    }

    private static final native int nativeSetFactoryInfo(byte[] data, int length);

    public int setProductionPara(byte[] param, int what, int index) {
        return nativeSetProductionPara(param, what, index);
    }

    private static final native int nativeSetProductionPara(byte[] param, int what, int index);


    public int setSNInfo(byte[] snBuffer) {
        return nativeSetSNInfo(snBuffer, snBuffer.length);
    }

    private static final native int nativeSetSNInfo(byte[] snBuffer, int length);

    /**
     * Returns the cache if it is set. Otherwise it asks native code and waits up to 200 ms for the
     * reply. A non-null reply is cached, and the current cache value is offered to the queue. The
     * method returns null on a timeout or an interrupt; if the native call fails, it returns the
     * still empty cache.
     */
    public DeviceInfo syncDeviceInfo() {
        if (deviceInfo == null) {
            final ArrayBlockingQueue queue = new ArrayBlockingQueue(1);

            int ret = nativeSyncDeviceInfo(new ISyncDeviceInfoCallback() {
                @Override
                public void onDeviceInfoCallback(byte[] data) {
                    if (data != null) {
                        deviceInfo = new DeviceInfo(data);
                    }
                    // Clearing first means a later reply replaces an earlier one in the one-slot
                    // queue instead of being rejected.
                    queue.clear();
                    queue.offer(deviceInfo);
                }
            });

            if (ret == 0) {
                DeviceInfo info = null;
                try {
                    info = (DeviceInfo) queue.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    deviceInfo = null;
                }
                return info;
            }
        }
        return deviceInfo;
    }

    private static final native int nativeSyncDeviceInfo(ISyncDeviceInfoCallback cb);


    public int syncFirmwareInfo(ISyncFirmwareInfoCallback cb) {
        return nativeSyncFirmwareInfo(cb);
    }

    private static final native int nativeSyncFirmwareInfo(ISyncFirmwareInfoCallback cb);


    /**
     * Always queries the device and ignores the cache, but a non-null reply still overwrites
     * deviceInfo. Returns the polled value, which is null on a timeout, or the cache if the native
     * call fails or the wait is interrupted.
     */
    public DeviceInfo syncProductionPara() {
        final ArrayBlockingQueue queue = new ArrayBlockingQueue(1);

        int ret = nativeSyncProductionPara(new ISyncDeviceInfoCallback() {
            @Override
            public void onDeviceInfoCallback(byte[] data) {
                if (data != null) {
                    deviceInfo = new DeviceInfo(data);
                }
                queue.clear();
                queue.offer(deviceInfo);
            }
        });
        if (ret == 0) {
            try {
                return (DeviceInfo) queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return deviceInfo;
    }

    private static final native int nativeSyncProductionPara(ISyncDeviceInfoCallback cb);

    public byte[] syncSNInfo() {

        return nativeSyncSNInfo();
    }

    private static final native byte[] nativeSyncSNInfo();

    public int[] syncSensorHubUpgradeStatusAndProgress() {

        return nativeSyncUpgradeFirmwareProgress();
    }

    private native int nativeSyncSensorHubUpgradeStatus();

    private native int[] nativeSyncUpgradeFirmwareProgress();

    public void unRegisterResultCallback(int type, IOnResultCallback cb) {

        if (callbackDispatcher != null) callbackDispatcher.removeCallback(type, cb);
    }

    private static final native int nativeSetDataCallback(IDataCallback dataCallback);


    /**
     * Keeps callback lists keyed by type strings and routes each native data frame to them on a
     * pool thread; the polling flag gates both receiving and delivering frames.
     */
    private static class CallbackDispatcher {

        /**
         * Volatile because it is written by caller threads and read on the callback and pool
         * threads.
         */
        private volatile boolean polling = false;

        /**
         * Values are ArrayList<IOnResultCallback>. Keys are a type number, or two numbers joined
         * by an underscore as FrameDispatchTask builds them.
         */
        private final Map callbacks = new ConcurrentHashMap();
        private static final String tag = CommandProxy.tag + "$h";
        /**
         * Serializes changes to the lists and to the set of keys; the map itself is concurrent.
         */
        private final Object lock = new Object();
        private final IExecutor executor;
        private final IDataCallback dataCallback = new IDataCallback() {
            // Copies the remaining bytes into a fresh array for the pool thread. Example: type 3
            // with 4 remaining bytes gives a 5-byte frame whose byte 0 is 3. The cast keeps only
            // the low 8 bits of the type. Frames are dropped while polling is off or when there is
            // no executor.
            public void updateData(int type, ByteBuffer bb) {

                if (!polling) return;
                if (executor == null) {
                    return;
                }
                int len = bb.remaining();

                // first byte carries the data type, followed by the payload
                byte[] frame = new byte[len + 1];
                frame[0] = (byte) type;
                bb.get(frame, 1, len);
                executor.execute(tag, new FrameDispatchTask(CallbackDispatcher.this, frame));
            }
        };

        /**
         * Registers with native code before the pool exists, but polling stays false until
         * startPolling, so frames arriving earlier are dropped.
         */
        public CallbackDispatcher() {
            nativeSetDataCallback(dataCallback);
            executor = ThreadPools.newFixedPool(3, tag);
        }

        private boolean isPolling() {
            return polling;
        }

        protected void removeServiceCallbacks(final int type) {

            Set<String> keySet = callbacks.keySet();
            if (keySet.size() == 0) return;

            synchronized (lock) {
                ArrayList<String> keys = new ArrayList<>();
                for (String key : keySet) {
                    if (StringUtil.isEmpty(key)) continue;
                    // Matches the type key itself and keys such as "1_3" for type 1, but not "12".
                    if (key.equals(String.valueOf(type)) || key.startsWith(type + "_")) keys.add(key);
                }
                for (String key : keys) {
                    callbacks.remove(key);
                }
            }
        }

        /**
         * A list is created on first use of a key. The same callback added twice appears twice and
         * is called twice per frame.
         */
        protected void addCallback(int type, IOnResultCallback callback) {
            if (callback == null) return;
            synchronized (lock) {
                String key = String.valueOf(type);
                ArrayList<IOnResultCallback> list = (ArrayList<IOnResultCallback>) callbacks.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    callbacks.put(key, list);
                }
                list.add(callback);
            }
        }

        protected void clearCallbacks() {
            synchronized (lock) {
                callbacks.clear();
            }
        }

        /**
         * Removes only the first matching entry from the list for this exact key; an emptied list
         * stays in the map.
         */
        protected void removeCallback(int type, IOnResultCallback callback) {
            LogUtil.i(tag, "removeCallback(int serviceId, IOnResultCallback callback)");

            List<IOnResultCallback> list = (List<IOnResultCallback>) callbacks.get(String.valueOf(type));
            if (list != null) {
                synchronized (lock) {
                    boolean ret = list.remove(callback);
                    LogUtil.i(tag, "removeCallback(int serviceId, IOnResultCallback callback)  ret = " + ret);
                }
            }
        }


        protected void startPolling() {
            LogUtil.i(tag, "startPolling()");
            polling = true;
        }

        /**
         * Clears the flag first so updateData stops queuing tasks and running tasks stop partway
         * through their list. Then the pool is shut down, all callbacks are dropped and the
         * dispatcher detaches from native code. Init builds a new dispatcher each time.
         */
        protected void stopPolling() {
            LogUtil.i(tag, "stopPolling()");
            polling = false;
            if (executor != null && !executor.isShutdown()) {
                new ThreadExecutor.Exposed(executor).shutdown();
            }
            clearCallbacks();
            nativeSetDataCallback(null);
        }


        private static class FrameDispatchTask implements Runnable {
            private byte[] frame;
            private StringBuilder keyBuilder = new StringBuilder();
            private CallbackDispatcher owner;

            public FrameDispatchTask(CallbackDispatcher owner, byte[] frame) {
                this.owner = owner;
                this.frame = frame;
            }

            @Override
            public void run() {
                // A frame of one byte carries only the type and no payload, so it is ignored.
                if (frame.length < 2) return;

                Set keySet = owner.callbacks.keySet();

                // The key is first the signed type byte alone. If no list is registered under it,
                // the key is built from byte 1 read as unsigned and byte 2 read as signed.
                // Example: bytes 3, 5, 1 with no key "3" give "5_1"; a byte 2 of 0xFF would give
                // "-1".
                String key = String.valueOf(frame[0]);
                if (!keySet.contains(key)) {
                    if (frame.length < 3) return;
                    keyBuilder.setLength(0);
                    key = keyBuilder.append(frame[1] & 0xFF).append("_").append(frame[2]).toString();
                }

                List<IOnResultCallback> callbacks = (List<IOnResultCallback>) owner.callbacks.get(key);
                if (callbacks == null || callbacks.size() == 0) return;

                // Iterates from the end so that a callback removing itself, as the readSnCode
                // callback does, does not shift entries that have not been visited yet; stops as
                // soon as polling is cleared.
                for (int i = callbacks.size() - 1; i >= 0; --i) {
                    if (!owner.isPolling()) break;
                    callbacks.get(i).onFrameAvailable(frame);
                }
            }

        }
    }

    /**
     * Synchronous variant. It returns the BSN value when the native string is JSON containing that
     * key. Otherwise it returns the raw native string, which may be null or empty.
     */
    public String readSnCode() {
        String ret = nativeSyncReadSnCode();

        String sn = ret;
        try {
            if (!StringUtil.isEmpty(ret)) {
                JSONObject jo = new JSONObject(ret);
                if (jo.has("BSN")) {
                    sn = jo.getString("BSN");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e("Read sn error:" + e.toString());
        }

        return sn;
    }

    private static final native String nativeSyncReadSnCode();

    /**
     * Returns false only for null arguments. Creates the file and its parent directories if
     * needed, appends with the platform default charset and flushes; the writer is closed in
     * finally even if append throws.
     */
    private boolean appendToFile(String text, File path) throws IOException {
        if (text == null || path == null) return false;
        createFile(path);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(path, true));
            writer.append(text);
            writer.flush();
        } finally {
            if (writer != null) writer.close();
        }
        return true;
    }

     /**
      * With readFromDevice false this is the cached syncDeviceInfo(). Otherwise it always queries
      * and waits up to 400 ms, and the cache is set to the polled result. Null data or a timeout
      * therefore clears the cache to null, and so does an interrupt. A failed native call returns
      * the old cache.
      */
     public DeviceInfo syncDeviceInfo(boolean readFromDevice) {
         if (!readFromDevice) return syncDeviceInfo();

         final ArrayBlockingQueue deviceInfoQueue = new ArrayBlockingQueue(1);
         DeviceInfo info = null;

         int ret = nativeSyncDeviceInfo(new ISyncDeviceInfoCallback() {
             @Override
             public void onDeviceInfoCallback(byte[] data) {
                 deviceInfoQueue.clear();
                 if (data != null) {
                     DeviceInfo di = new DeviceInfo(data);
                     deviceInfoQueue.offer(di);
                 }
             }
         });

         if (ret == 0) {
             try {
                 info = (DeviceInfo) deviceInfoQueue.poll(400, TimeUnit.MILLISECONDS);
                 deviceInfo = info;
             } catch (InterruptedException e) {
                 deviceInfo = null;
             } finally {
                 return deviceInfo;
             }
         } else return deviceInfo;
     }

    /**
     * Returns the trimmed second colon-separated field of the first cpuinfo line containing
     * Hardware. Example: "Hardware : X" gives "X". Returns an empty string when no such line
     * exists or reading fails.
     */
    private static String readHardware() {
        BufferedReader br = null;
        String line = "";
        String hardware = "";
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            while ((line = br.readLine()) != null) {
                if (line.contains("Hardware")) {
                    String[] tokens = line.split(":");
                    hardware = tokens[1];
                    break;
                }
            }

        } catch (IOException e) {
            LogUtil.e(tag, e);
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException ignored) {
            }
        }
        return hardware.trim();
    }

    /**
     * Returns the cache when it is set; otherwise it requests firmware info and waits up to 200
     * ms. The callback stores the version as hex text, so 258 becomes "102". It caches the result
     * even if it arrives after the wait ends, so a later call returns it. Returns null on native
     * failure, timeout or interrupt.
     */
    public synchronized FirmwareInfo syncFirmwareInfo() {
        if (firmwareInfo != null)
            return firmwareInfo;
        final ArrayBlockingQueue firmwareInfoQueue = new ArrayBlockingQueue(1);
        FirmwareInfo info = null;

        int ret = syncFirmwareInfo(new ISyncFirmwareInfoCallback() {
            @Override
            public void onFirmwareInfoCallback(int productType, String model, long version) {
                firmwareInfo = new FirmwareInfo(productType, model, Long.toHexString(version));
                firmwareInfoQueue.offer(firmwareInfo);
                LogUtil.i(tag, "" + firmwareInfo);
            }
        });

        if (ret == 0) try {
            info = (FirmwareInfo) firmwareInfoQueue.poll(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

}
