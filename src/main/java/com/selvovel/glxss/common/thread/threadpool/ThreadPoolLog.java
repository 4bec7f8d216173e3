/*
 * Thread-pool debug logging, formatted with an English locale and silent unless NEED_LOG is set to
 * true.
 */
package com.selvovel.glxss.common.thread.threadpool;

import android.util.Log;

import java.util.Locale;

public final class ThreadPoolLog {

    public static boolean NEED_LOG = false;

    public static void d(String tag, String content, Object... args) {
        if (NEED_LOG) {
            Log.d(tag, String.format(Locale.ENGLISH, content, args));
        }
    }
}
