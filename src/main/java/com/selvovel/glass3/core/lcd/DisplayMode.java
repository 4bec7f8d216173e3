/*
 * Integer constants for the display modes: synchronous, overlay and none; the constructor keeps
 * nothing.
 */
package com.selvovel.glass3.core.lcd;

public class DisplayMode {

    public DisplayMode(int mode) {
    }

    public static final int DISPLAY_SYNC = 0;
    public static final int DISPLAY_OVERLAY = 1;
    public static final int DISPLAY_NONE = -1;
}
