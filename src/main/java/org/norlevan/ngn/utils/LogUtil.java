/*
 * Thin wrappers over android.util.Log that drop null messages instead of passing them on to Log.
 */
package org.norlevan.ngn.utils;

import android.util.Log;

import java.util.regex.Pattern;

abstract public  class LogUtil {
    protected static Pattern newlinePattern = Pattern.compile("\n");

    /**
     * Logs at DEBUG priority, not INFO.
     */
    public  static int info(String tag, String content) {
        return println(Log.DEBUG, tag, content);
    }

    public static int error(String tag, String content) {
        return println(Log.ERROR, tag, content);
    }

    public static String stackTraceOf(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static String getStackTrace(Throwable tr) {
        return stackTraceOf(tr);
    }

    /**
     * Returns -1 for a null message, otherwise the byte count Log.println reports.
     */
    public static int println(int priority, String tag, String msg) {
        if (msg == null) {
            return -1;
        }
        return Log.println(priority, tag, msg);
    }
}
