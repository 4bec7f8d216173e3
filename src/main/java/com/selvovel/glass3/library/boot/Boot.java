/*
 * Wraps static JNI calls for a device opened from USB identifiers and a file descriptor: opening
 * it, reading and writing a serial string, syncing firmware info, rebooting, setting the boot
 * mode, upgrading and force-downloading a zip. Two flags gate the calls. inited is set when either
 * init method gets a native result of 0 or -202. opened is set only when force-download init
 * returns exactly 0. Each gated method returns -201 without touching native code while its flag is
 * clear, so an init must come first. readSnCode and bootWriteSnCode(String) turn the callback API
 * into a result awaited for up to 500 ms.
 */
package com.selvovel.glass3.library.boot;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvovel.glxss.common.utils.LogUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Boot {

    private static final String TAG = "Boot";

    static {
        // Loaded once, in this order, when the class is initialized; a missing library makes that
        // initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("selvovel_usb100");
        System.loadLibrary("common");
        System.loadLibrary("data");
        System.loadLibrary("boot");
    }

    /**
     * Both destroy methods clear it; the SN, reboot, mode and upgrade calls check it.
     */
    private final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * The only guard for bootForceDownloaderDownload; cleared by both destroy methods and by
     * bootReboot.
     */
    private boolean opened;

    public void bootDestroy() {
        // Clears inited first, so gated methods return -201 from here on.
        inited.set(false);
        nativeBootDestroy();
        opened = false;
    }

    public void bootForceDownLoadDestroy() {
        inited.set(false);
        nativeBootForceDownLoadDestroy();
        opened = false;
    }

    public final boolean bootIsInited() {
        return inited.get();
    }

    /**
     * 读取sn码
     */
    public int bootReadSnCode(IBootSnCallback cb) {
        if (!inited.get()) {
            LogUtil.e(TAG, "bootWriteSnCode-Boot not init ");
            // Unlike bootWriteSnCode, this path also reports the failure through the callback,
            // passing a null sn, before it returns.
            cb.onSnCallback(-201, null);
            return -201;
        }
        return nativeBootReadSn(cb);
    }

    public int bootForceDownloadInit(int pid, int vid, int usbFd, int usbBusNum, int usbDeviceAddr, String usbDevName) {
        int result = -1;
        try {
            result = nativeForceDownloadInit(pid, vid, usbFd, usbBusNum, usbDeviceAddr, usbDevName);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }

        // A native exception leaves result at -1, so inited ends up false.
        inited.set(result == 0 || result == -202);
        if (!inited.get()) {
            LogUtil.e(TAG, "open failed:" + "result=" + result);
        }

        // -202 sets inited but not opened, so bootForceDownloaderDownload still refuses with -201.
        if (0 == result) {
            opened = true;
        }
        return result;
    }

    public int bootForceDownloaderDownload(@NonNull String zipPath,@Nullable String customParam) {
        if (!opened) {
            LogUtil.e(TAG, "boot error not init");
            return -201;
        }
        return nativeForceDownload(zipPath,customParam);
    }

    /**
     * 写入sn码
     */
    public int bootWriteSnCode(String sn, IBootSnCallback cb) {
        if (!inited.get()) {
            LogUtil.e(TAG, "bootWriteSnCode-Boot not init ");
            return -201;
        }
        // Native code gets the UTF-8 bytes and their byte count, which is larger than sn.length()
        // for non-ASCII text.
        byte[] snBuff = sn.getBytes(Charset.forName("UTF-8"));
        return nativeBootWriteSn(snBuff, snBuff.length, cb);
    }


    /**
     * 同步设备信息(固件信息)
     */
    public int bootSyncDeviceInfo(ISyncFirmwareInfoCallback callback) {
        // No init check: this call goes straight to native code.
        return nativeBootSyncInfo(callback);
    }

    /**
     * 发送重启设备指令
     */
    public int bootReboot(int timeout) {
        if (!inited.get()) {
            LogUtil.e(TAG, "bootReboot-boot not init ");
            return -201;
        }
        // Cleared before the native call and whatever its result, so another force-download init
        // is needed before downloading again.
        opened = false;
        return nativeBootReboot(timeout);
    }

    /**
     * 设置设备启动模式
     */
    public int setEnterOtherMode(EnumBootModeType enumBootModeType) {
        if (!inited.get()) {
            LogUtil.e(TAG, "bootReboot-boot not init ");
            return -201;
        }
        return nativeBootSetBoot(enumBootModeType.valueOf());
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BootUpgradeType {
    }

    /**
     * 固件升级，native层收到的标志与isForceDownLoad相反
     */
    public int bootUpgrade(boolean isForceDownLoad, byte[] filePath, int force, IBootUpgradeCallback cb) {
        if (!inited.get()) {
            LogUtil.e(TAG, "bootUpgrade-Boot not init ");
            return -201;
        }
        // For example, isForceDownLoad true sends 0 and false sends 1.
        return nativeBootUpgrade(!isForceDownLoad ? 1 : 0, filePath, force, cb);
    }

    public int bootloaderInit(
            int pid, int vid, int usbFd, int usbBusNum, int usbDeviceAddr, String usbDevName) {
        int result = -1;
        try {
            result = nativeBootInit(pid, vid, usbFd, usbBusNum, usbDeviceAddr, usbDevName);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }

        inited.set(result == 0 || result == -202);
        if (!inited.get()) {
            LogUtil.e(TAG, "open failed:" + "result=" + result);
        }
        // inited was already set for -202 above; callers see this case as 0, and opened is never
        // set on this path.
        if (-202 == result) {
            result = 0;
        }
        return result;
    }

    public String readSnCode() {
        // Capacity one; clear then offer keeps only the latest non-empty sn.
        final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
        try {
            bootReadSnCode(new IBootSnCallback() {
                @Override
                public void onSnCallback(int code, String sn) {
                    if (!TextUtils.isEmpty(sn)) {
                        queue.clear();
                        queue.offer(sn);
                    }
                }
            });
            // Waits up to 500 ms whether the callback ran inline or runs later. A timeout returns
            // null. So does the -201 path, because the empty check drops its null sn.
            String poll = queue.poll(500, TimeUnit.MILLISECONDS);
            return poll;
        } catch (InterruptedException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "readSnCode", e);
        }
        return null;
    }

    public String bootWriteSnCode(String sn) {
        int result = -1;
        final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
        result = bootWriteSnCode(sn, new IBootSnCallback() {
            @Override
            public void onSnCallback(int code, String sn) {
                queue.clear();
                queue.offer(sn);
            }
        });
        // Waits only when the native call returned 0; any other result returns null at once.
        if (result == 0) {
            try {
                String poll = queue.poll(500, TimeUnit.MILLISECONDS);
                return poll;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    private static final native void nativeBootDestroy();

    private static final native void nativeBootForceDownLoadDestroy();

    /**
     * The natives are static and take no handle, so the flags belong to each Boot object while the
     * native calls are not tied to any one instance.
     */
    private static final native int nativeBootInit(
            int pid, int vid, int usbFd, int usbBusNum, int usbDeviceAddr, String usbDevName);

    private static final native int nativeForceDownloadInit(
            int pid, int vid, int usbFd, int usbBusNum, int usbDeviceAddr, String usbDevName);

    private static final native int nativeForceDownload(String zipPath,String customParam);

    private static final native int nativeBootReadSn(IBootSnCallback cb);

    private static final native int nativeBootWriteSn(byte[] sn, int size, IBootSnCallback cb);

    private static final native int nativeBootSyncInfo(ISyncFirmwareInfoCallback cb);

    private static final native int nativeBootReboot(int timeout);

    private static final native int nativeBootSetBoot(int boot);

    private static final native int nativeBootUpgrade(int isForceDownLoad, byte[] filePath, int force, IBootUpgradeCallback cb);


    public enum EnumBootModeType {
        BOOT_MODE_TYPE_BOOT(0),
        BOOT_MODE_TYPE_APP(1);

        int value;

        EnumBootModeType(int value) {
            this.value = value;
        }

        /**
         * Returns the int handed to nativeBootSetBoot (BOOT gives 0, APP gives 1). This no-arg
         * method is separate from the static valueOf(String) that every enum has.
         */
        public int valueOf() {
            return value;
        }

    }

}
