/*
 * Wraps a native display handle created in the constructor. Most operations check two things
 * first: a zero handle returns -104, and a status other than 4 returns -4 or skips the call.
 * Because status starts at 0, setStatus(4) must be called before transfers and settings take
 * effect. The transferScreen overloads are synchronized on the instance, while transferScreenYUV
 * uses a try-lock, so a busy display drops the frame. lcdDestroy holds both the monitor and the
 * transfer lock, and it zeroes the handle before switching off and freeing it, so later calls see
 * zero.
 */
package com.selvovel.glass3.library.lcd;

import com.selvovel.glxss.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LCD {

    /**
     * Format codes passed as type to nativeLCDTransferStream; the one-argument transferScreen uses
     * FORMAT_YUV420P.
     */
    public static final int FORMAT_ARGB_888 = 1;
    public static final int FORMAT_RGB_565 = 2;
    public static final int FORMAT_YUV420P = 3;
    public static final int FORMAT_YUV420P_NV12 = 4;
    /**
     * Native object handle. It is zero before creation succeeds or after lcdDestroy, and the
     * guarded methods then return -104.
     */
    private long handle;
    /**
     * Together with lastFpsTime, counts frames in windows of at least 1000 ms. All transfer
     * methods share this counter, and equals and hashCode also read it.
     */
    private int frameCount = 0;
    private long lastFpsTime = 0;
    /**
     * Static, so it is shared by every instance. When it is true, the transfer methods count
     * frames, and the transferScreen overloads also log fps.
     */
    private static boolean fpsLogEnabled;
    /**
     * Guards transferScreenYUV and lcdDestroy; a transfer only tries it, so concurrent frames are
     * dropped rather than queued.
     */
    private ReentrantLock transferLock = new ReentrantLock();
    /**
     * Cached value returned by getVersion. setLuminanceVersion updates it even when the native
     * call is skipped.
     */
    private int luminanceVersion = 1;
    public LCD() {
        handle = nativeCreate();
    }

    /**
     * Readiness code. isReady accepts only 4.
     */
    private int status;

    public void setStatus(int status) {
        this.status = status;
    }

    public void enableCameraPreviewOnLCDScreen(boolean enable) {
        nativeEnableCameraPreviewOnLCDScreen(handle, enable);
    }

    /**
     * If the handle is zero or status is not 4, the listener never reaches native code, so the
     * caller gets no LCDInfo.
     */
    public synchronized void getLCDInfo(SyncLCDInfoListener listener) {
        if(0 == handle) {
            return;
        }
        if(isReady()) {
            nativeLCDGetInfo(handle, listener);
        }
    }

    //创建SyncOledCalibrationCallback时使用
    private OledInfo oledInfo;
    /**
     * 获取显示屏校准信息
     */
    public synchronized OledInfo syncDeviceParaOledCalibration() {
        if (0 == handle) {
            return null;
        }
        // A capacity-one queue carries the callback's OledInfo to the poll below. Clearing before
        // offer keeps only the newest value.
        final ArrayBlockingQueue<OledInfo> queue = new ArrayBlockingQueue<>(1);
        ISyncOledCalibrationCallback listener = new ISyncOledCalibrationCallback() {
            @Override
            public void onOledCalibrationCallback(int leftHorzinal, int leftVertical, int rightHorzinal, int rightVertical) {
                // The value is also stored in the field, so a later call whose native request
                // fails or is not ready returns this earlier result.
                oledInfo = new OledInfo(leftHorzinal, leftVertical, rightHorzinal, rightVertical);
                queue.clear();
                queue.offer(oledInfo);

            }
        };

        if(isReady()) {
            int ret = nativeSyncDeviceParaOledCalibration(handle, listener);
            // The queue is polled only when the native call returns 0. poll yields null if no
            // callback arrives within 200 ms.
            if(ret == 0){
                try {
                    return queue.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                   LogUtil.e(e.getMessage());
                }
            } 
        }
        // Reached when not ready, when the native result is nonzero, or on interrupt. It returns
        // the last cached OledInfo, or null if none has arrived yet.
        return oledInfo;

    }

    /**
     * 设置OLED校准参数
     *
     * @param leftHorzinal  左眼水平方向
     * @param leftVertical  左眼垂直方向
     * @param rightHorzinal 右眼水平方向
     * @param rightVertical 右眼垂直方向
     */
    public synchronized int setDeviceParaOledCalibration(int leftHorzinal, int leftVertical, int rightHorzinal, int rightVertical) {
        // Returns -104 for a zero handle, -4 when not ready, and otherwise the native result.
        if (0 == handle) {
            return -104;
        }
        if(isReady()) {
            return nativeSetDeviceParaOledCalibration(handle, leftHorzinal, leftVertical, rightHorzinal, rightVertical);
        }
        return -4;
    }

    public synchronized void lcdDestroy() {
        // Taking transferLock waits for any transferScreenYUV already in progress, and it makes
        // overlapping tryLock calls return -103.
        transferLock.lock();
        try {
        if( (0 != handle) ) {
            long oldHandle = handle;
            // Zeroing the field before the native calls means any method that enters afterwards
            // sees 0 and returns -104.
            handle = 0;
            // Switches the screen off only when status is 4, but frees the native object
            // regardless of status.
            if(isReady()) {
                nativeLCDSetSwitch(oldHandle, false);
            }
            nativeLCDDestroy(oldHandle);
        }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Not synchronized. tryLock makes a call that overlaps another YUV transfer or lcdDestroy
     * return -103 at once instead of waiting. A null buffer also returns -103, so the two cases
     * share one code.
     */
    public int transferScreenYUV(int width, int height, ByteBuffer buff) {

        int ret;
        if(transferLock.tryLock())
        {

            try {
                if(0 == handle) {
                    return -104;
                }
                if(isReady()) {

                    if(buff == null) {
                        return -103;
                    }
                    // Counts frames and restarts the window every 1000 ms, but unlike
                    // transferScreen it writes no log.
                    if(fpsLogEnabled) {
                        frameCount++;
                        long nowTime = System.currentTimeMillis();
                        long diff = nowTime - lastFpsTime;
                        if(diff >= 1000) {
                            frameCount = 0;
                            lastFpsTime = nowTime;
                        }
                    }
                    // nativeLCDTransferStream2 takes no format or display argument.
                    ret = nativeLCDTransferStream2(handle, buff, width, height);
                    return ret;

                } else {
                    ret = -4;
                    return -4;
                }
            } finally {
                transferLock.unlock();
            }
        }
        else {

            ret = -103;
            LogUtil.w("LCD", "LCD is busy,ignore this transfer data.");
            return ret;
        }

    }

    public synchronized int transferScreen(ByteBuffer buff) {

        // Fixed to FORMAT_YUV420P at 640x400 on display 1.
        return transferScreen(FORMAT_YUV420P, 640, 400, buff, 1);
    }

    /**
     * Same checks and return codes as the five-argument form, always sending to display 1.
     */
    public synchronized int transferScreen(int type, int width, int height, ByteBuffer buff) {
        if(0 == handle) {
            return -104;
        }
        if(isReady()) {
            if (buff == null) {
                return -103;
            }
            // Example at 30 frames per second: on the first call lastFpsTime is 0, so diff is
            // huge, and the method logs a count of 1 and resets. Each later log then reports about
            // 30 frames over roughly 1000 ms.
            if (fpsLogEnabled) {
                frameCount++;
                long nowTime = System.currentTimeMillis();
                long diff = nowTime - lastFpsTime;
                if (diff >= 1000) {
                    LogUtil.i("LCD", "lcd transfer fps = " + frameCount + " intervalTime = " + diff);
                    frameCount = 0;
                    lastFpsTime = nowTime;

                }
            }
            return nativeLCDTransferStream(handle, buff, type, width, height, 1);
        } else {
            return -4;
        }
    }

    /**
     * Package-private; true only when status equals 4.
     */
    boolean isReady() {
        return 4 == status ? true: false;
    }

    /**
     * Return codes are -104 for a zero handle, -4 when not ready, -103 for a null buffer, and
     * otherwise the native result.
     */
    public synchronized int  transferScreen(int type, int width, int height, ByteBuffer buff, int display) {

        if(0 == handle) {
            return -104;
        }
        if(isReady()) {
            if(buff == null) {
                return -103;
            }
            if(fpsLogEnabled) {

                frameCount++;
                        long nowTime = System.currentTimeMillis();
                        long diff = nowTime - lastFpsTime;
                        if(diff >= 1000) {
                            LogUtil.i("LCD", "lcd transfer fps = " + frameCount +  " intervalTime = " + diff);
                            frameCount = 0;
                            lastFpsTime = nowTime;
                        }

            }
            return nativeLCDTransferStream(handle, buff, type, width, height, display);
        } else {
            return -4;
        }
    }

    public synchronized int setLuminance(int level) {
        if(0 == handle) {
            return -104;
        }
        if(isReady()) {

            return nativeLCDSetLuminance(handle, level);
        } else {
            return -4;
        }
    }

    public synchronized int setOledCalibration(int leftHorzinal, int leftVertical, int rightHorzinal, int rightVertical){
        if(0 == handle){
            return -104;
        }
        if(isReady()){
            return nativeSetOledCalibration(handle, leftHorzinal, leftVertical, rightHorzinal, rightVertical);
        }else {
            return -4;
        }
    }

    /**
     * Stores the version even when not ready, but forwards it to native code only when status is
     * 4. This method has no handle check and no synchronization.
     */
    public void setLuminanceVersion(int version) {
        luminanceVersion = version;
        if(isReady()) {
            nativeSetLuminanceVersion(handle, version);
        }

    }

    public int getVersion() {
        return  luminanceVersion;
    }

    public synchronized int setBackLightAuto(boolean isAuto) {
        if(0 == handle) {
            return -104;
        }
        if(isReady()) {

            return nativeLCDBackLightAuto(handle, isAuto);
        } else {
            return -4;
        }
    }

    public synchronized int setSwitch(boolean isOpen) {
        if(0 == handle) {
            return -104;
        }
        if(isReady()) {
            return nativeLCDSetSwitch(handle, isOpen);
        } else {
            return -4;
        }

    }

    public synchronized int setDisplayMode(int mode) {
        if(0 == handle) {
            return -104;
        }
        if(isReady()) {
            return nativeLCDSetDisplayMode(handle, mode);
        } else {
            return -4;
        }
    }

    public synchronized int setDisplayPortNumber(int port, int number, int output){
        if(0 == handle){
            return -104;
        }
        if(isReady()){
            return nativeLCDSetDisplayPortNumber(handle, port, number, output);
        }else {
            return -4;
        }

    }

    /**
     * Compares the handle and fps counters but not status or luminanceVersion. Those counters
     * change on each transfer while fps logging is on, so the result can change over time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || LCD.class != o.getClass()) return false;

        LCD lcd = (LCD) o;

        if (handle != lcd.handle) return false;
        if (frameCount != lcd.frameCount) return false;
        return lastFpsTime == lcd.lastFpsTime;

    }

    @Override
    public int hashCode() {
        // Folds each long's high 32 bits into its low 32 by XOR, then combines the fields with
        // multiplier 31. It uses the same fields as equals.
        int result = (int) (handle ^ (handle >>> 32));
        result = 31 * result + frameCount;
        result = 31 * result + (int) (lastFpsTime ^ (lastFpsTime >>> 32));
        return result;
    }


    /**
     * The static natives take the handle explicitly. The static block below loads the library when
     * the class initializes.
     */
    private final static native long nativeCreate();
    private final static native void nativeEnableCameraPreviewOnLCDScreen(long handle, boolean enable);
    private final static native void nativeLCDGetInfo(long handle, SyncLCDInfoListener listener);
    private final static native void nativeLCDDestroy(long handle);
    private final static native int nativeLCDTransferStream(long handle, ByteBuffer data, int format, int width, int height, int display);
    private final static native int nativeLCDTransferStream2(long handle, ByteBuffer data, int width, int height);
    private final static native int nativeLCDSetLuminance(long handle, int luminance);
    private final static native int nativeSetOledCalibration(long handle, int leftHorzinal, int leftVertical, int rightHorzinal, int rightVertical);
    private final static native int nativeLCDBackLightAuto(long handle, boolean isAuto);
    private final static native int nativeLCDSetSwitch(long handle, boolean isOpen);
    private final static native int nativeLCDSetDisplayMode(long handle, int mode);
    private final static native int nativeLCDSetDisplayPortNumber(long handle, int port, int number, int output);
    private final static native int nativeSyncDeviceParaOledCalibration(long handle, ISyncOledCalibrationCallback listener);
    private final static native int nativeSetDeviceParaOledCalibration(long handle, int leftHorzinal, int leftVertical, int rightHorzinal, int rightVertical);
    private final static native void nativeSetLuminanceVersion(long handle, int version);
    static
    {
        System.loadLibrary("lcd");
    }
}
