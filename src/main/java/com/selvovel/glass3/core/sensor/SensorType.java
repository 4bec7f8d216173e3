/*
 * Defines bit flags naming each sensor reading, with helpers that test a mask for one flag or for
 * all of them; the service tests both client masks and per-frame marks with them.
 */
package com.selvovel.glass3.core.sensor;

public class SensorType {
    public static final int CMD_SYNC_SENSOR_MARK_NONE = 0;
    /* 加速度传感器 */
    public static final int CMD_SYNC_SENSOR_MARK_ACCELERATION = 1<<0;
    /* 陀螺仪 */
    public static final int CMD_SYNC_SENSOR_MARK_GYROSCOPE = 1<<3;
    /* 欧拉角 */
    public static final int CMD_SYNC_SENSOR_MARK_EULER = 1<<6;
    /* 磁强计传感器 */
    public static final int CMD_SYNC_SENSOR_MARK_MAGNETOMETER = 1<<2;
    /* 重力 */
    public static final int CMD_SYNC_SENSOR_MARK_GRAVITY = 1<<1;
    /* 温度 */
    public static final int CMD_SYNC_SENSOR_MARK_TEMPERATURE = 1<<5;

    /* 光传感器 */
    public static final int CMD_SYNC_SENSOR_MARK_LIGHT = 1<<7;
    /**
     * The seven flags combined: 1+2+4+8+32+64+128 = 239. Bit 16 is not used by any flag.
     */
    public static final int CMD_SYNC_SENSOR_MARK_ALL = CMD_SYNC_SENSOR_MARK_ACCELERATION | CMD_SYNC_SENSOR_MARK_GYROSCOPE | CMD_SYNC_SENSOR_MARK_EULER | CMD_SYNC_SENSOR_MARK_MAGNETOMETER | CMD_SYNC_SENSOR_MARK_GRAVITY | CMD_SYNC_SENSOR_MARK_TEMPERATURE | CMD_SYNC_SENSOR_MARK_LIGHT;

    /**
     * Each helper ANDs the argument with one flag and compares, so other bits are ignored; for
     * example 9 & 8 = 8 gives true for gyroscope, while 9 & 4 = 0 gives false for magnetometer.
     */
    public static boolean isExistAcclerationType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_ACCELERATION) == CMD_SYNC_SENSOR_MARK_ACCELERATION);
    }
    public static boolean isExistGyroscopeType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_GYROSCOPE) == CMD_SYNC_SENSOR_MARK_GYROSCOPE);
    }

    public static boolean isExistEulerType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_EULER) == CMD_SYNC_SENSOR_MARK_EULER);
    }

    public static boolean isExistMagnetometerType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_MAGNETOMETER) == CMD_SYNC_SENSOR_MARK_MAGNETOMETER);
    }

    public static boolean isExistGravityType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_GRAVITY) == CMD_SYNC_SENSOR_MARK_GRAVITY);
    }

    public static boolean isExistTemperatureType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_TEMPERATURE) == CMD_SYNC_SENSOR_MARK_TEMPERATURE);
    }

    public static boolean isExistLightType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_LIGHT) == CMD_SYNC_SENSOR_MARK_LIGHT);
    }

    /**
     * True only when all seven flags are set: 239 and 255 pass, while 111, which lacks light,
     * fails.
     */
    public static boolean isExistAllType(int sensorType) {
        return ((sensorType&CMD_SYNC_SENSOR_MARK_ALL) == CMD_SYNC_SENSOR_MARK_ALL);
    }
}
