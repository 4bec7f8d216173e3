package com.selvovel.glxss.common.utils;

/**
 * Presentation time for decoded frames: milliseconds since the clock was made.
 */
public class TimestampClock {
    private final long start = System.currentTimeMillis();

    public long currentTimeMillis() {
        return System.currentTimeMillis() - start;
    }
}
