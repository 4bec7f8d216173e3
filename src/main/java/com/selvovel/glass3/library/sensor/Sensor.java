package com.selvovel.glass3.library.sensor;

/**
 * Java wrapper around a native sensor object held by nativeHandle; after destroy() every call
 * either returns an error code or does nothing.
 */
public class Sensor {
    /**
     * 传感器同步标志位：加速度
     */
    public static final int CMD_SYNC_SENSOR_MARK_ACC = 1;
    /**
     * 传感器同步标志位：重力加速度
     */
    public static final int CMD_SYNC_SENSOR_MARK_GRA = 1 << 1;
    /**
     * 传感器同步标志位：磁场
     */
    public static final int CMD_SYNC_SENSOR_MARK_MAG = 1 << 2;
    /**
     * 传感器同步标志位：陀螺仪
     */
    public static final int CMD_SYNC_SENSOR_MARK_GYR = 1 << 3;
    /**
     * 传感器同步标志位：温度
     */
    public static final int CMD_SYNC_SENSOR_MARK_TEM = 1 << 5;
    /**
     * 传感器同步标志位：姿态
     */
    public static final int CMD_SYNC_SENSOR_MARK_EULER = 1 << 6;
    /**
     * 传感器同步标志位：环境光
     */
    public static final int CMD_SYNC_SENSOR_MARK_LIGHT = 1 << 7;
    /**
     * 传感器同步标志位：所有传感器
     */
    public static final int CMD_SYNC_SENSOR_MARK_ALL = CMD_SYNC_SENSOR_MARK_ACC |
            CMD_SYNC_SENSOR_MARK_GRA | CMD_SYNC_SENSOR_MARK_MAG |
            CMD_SYNC_SENSOR_MARK_GYR | CMD_SYNC_SENSOR_MARK_TEM |
            CMD_SYNC_SENSOR_MARK_EULER | CMD_SYNC_SENSOR_MARK_LIGHT;

    static {
        System.loadLibrary("sensor");
    }

    private long nativeHandle;
    private static final native long nativeCreate();
    private static final native void nativeDestroy(long handle);
    private static final native int nativeSensorGetSwitch(long handle);
    private static final native int nativeSensorSetSwitch(long handle, int sw);
    private static final native void nativeSyncSensorInfo(long handle, SyncSensorListener listener);
    private static final native void nativeSyncHeadGesture(long handle, ISyncHeadGestureListener listener);
    private static final native int nativeSensorCalibration(long handle, float[] setData);
    private static final native int nativeResetHeadGesture(long handle);

    public Sensor() {
        nativeHandle = nativeCreate();
    }

    /**
     * Safe to call more than once: the handle is zeroed so nativeDestroy runs only once per
     * create.
     */
    public synchronized void destroy() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Get the switch of sensors.
     *
     * @return value of sensor switch, or -104 if the sensor has been destroyed
     */
    public synchronized int getSwitch() {
        if (nativeHandle == 0) {
            return -104;
        }
        return nativeSensorGetSwitch(nativeHandle);
    }

    /**
     * Set the switch of sensors.
     * @param sw sensor switch value.
     *
     * @return result of setting switch, or -104 if the sensor has been destroyed
     */
    public synchronized int setSwitch(int sw) {
        if(nativeHandle == 0) {
            return -104;
        }
        return nativeSensorSetSwitch(nativeHandle, sw);
    }

    /**
     * Set sensor calibration value.
     * @param setData calibration data
     *
     * @return result of the calibration, or -1 if the sensor has been destroyed
     */
    public synchronized int setSensorCalibration(float[] setData) {
        if (nativeHandle == 0) {
            return -1;
        }
        return nativeSensorCalibration(nativeHandle, setData);
    }

    /**
     * Set the listener to syncSensor info.
     * @param listener callback of sensor info.
     */
    public synchronized void setSyncSensorListener(SyncSensorListener listener) {
        if(nativeHandle == 0) {
            return;
        }
        nativeSyncSensorInfo(nativeHandle, listener);
    }

    /**
     * Reset the head gesture state.
     *
     * @return The processing result, or -801 if the sensor has been destroyed.
     */
    public synchronized int resetHeadGesture() {
        if (nativeHandle == 0) {
            return -801;
        }
        return nativeResetHeadGesture(nativeHandle);
    }

    /**
     * Listen to the change of head gesture.
     * @param listener callback of head gesture.
     */
    public synchronized void setSyncHeadGestureListener(ISyncHeadGestureListener listener) {
        if(nativeHandle == 0) {
            return;
        }
        nativeSyncHeadGesture(nativeHandle, listener);
    }
}
