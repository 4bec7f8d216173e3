/*
 * The centre states use the same values as SensorHeadEvent's horizontal and vertical masks, 0x10
 * and 0x20. HEAD_GESTURE_HEAD_CENTER combines both as 0x30.
 */
package com.selvovel.glass3.core.sensor;

public class SensorHeadGestureStatus {
    public static final int HEAD_GESTURE_HEAD_HORIZONTAL_CENTRE = 0x10;
    public static final int HEAD_GESTURE_HEAD_VERTICAL_CENTRE = 0x20;
    public static final int HEAD_GESTURE_HEAD_CENTER =  (HEAD_GESTURE_HEAD_HORIZONTAL_CENTRE | HEAD_GESTURE_HEAD_VERTICAL_CENTRE);
}
