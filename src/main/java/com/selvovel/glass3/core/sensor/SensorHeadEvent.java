/*
 * Names head-gesture codes. The directions use separate bits 1, 2, 4 and 8, and two mask bits 0x10
 * and 0x20 sit above them, so any combination can be OR-ed without overlap.
 */
package com.selvovel.glass3.core.sensor;

public class SensorHeadEvent {
    public static final int HEAD_GESTURE_NONE = 0;
    public static final int HEAD_GESTURE_HEAD_UP = 1;
    public static final int HEAD_GESTURE_HEAD_DOWN = 2;
    public static final int HEAD_GESTURE_HEAD_LEFT = 4;
    public static final int HEAD_GESTURE_HEAD_RIGHT = 8;
    public static final int HEAD_GESTURE_HEAD_HORIZONTAL_MASK = 0x10;
    public static final int HEAD_GESTURE_HEAD_VERTICAL_MASK = 0x20;
}
