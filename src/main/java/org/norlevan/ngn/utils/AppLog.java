package org.norlevan.ngn.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.logging.FileLogger;

/**
 * The app's logger: each method writes one line to logcat through android.util.Log, under the
 * app tag or the tag of its topic. {@link #write(String)} also appends the line to today's log
 * file. The date formats name the per-day folders and files that the app and its logs use.
 */
public abstract class AppLog {

    public static final String TAG = "facepro";

    /** Log level as PeerConnectionFactory.setLogLevels takes it: 1 lets the verbose lines through. */
    public static int level = 0;

    /** Per-day folder and file names; digits only, as FileUtils prunes old log folders by them. */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat folderDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat chatDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat currentTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat tagFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    private static synchronized String format(SimpleDateFormat format) {
        return format.format(new Date(System.currentTimeMillis()));
    }

    public static String currentTime() {
        return format(currentTimeFormat);
    }

    /** Names today's logs: a logger that runs under this id keeps running until the day changes. */
    public static String getLogId() {
        return format(dayFormat);
    }

    public static String getTimeTag() {
        return format(tagFormat);
    }

    public static String getFileTag() {
        return format(tagFormat);
    }

    private static void println(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void info(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void i(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void logInfo(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void print(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void notice(String msg) {
        println(Log.INFO, TAG, msg);
    }

    public static void debug(String msg) {
        println(Log.DEBUG, TAG, msg);
    }

    /** viewOnly marks the lines of the viewer's copy of a drawing, beside the editor's own. */
    public static void debug(String msg, boolean viewOnly) {
        println(Log.DEBUG, TAG, viewOnly ? "[view] " + msg : msg);
    }

    public static void d(String msg) {
        println(Log.DEBUG, TAG, msg);
    }

    public static void D(String msg) {
        println(Log.DEBUG, TAG, msg);
    }

    public static void logDebug(String msg) {
        println(Log.DEBUG, TAG, msg);
    }

    public static void verbose(String msg) {
        if (level == 1) {
            println(Log.VERBOSE, TAG, msg);
        }
    }

    public static void logVerbose(String msg) {
        verbose(msg);
    }

    public static void trace(String msg) {
        verbose(msg);
    }

    public static void warn(String msg) {
        println(Log.WARN, TAG, msg);
    }

    public static void error(String msg) {
        println(Log.ERROR, TAG, msg);
    }

    /** Logs the line and appends it, with the time, to today's app log file. */
    public static void write(String msg) {
        println(Log.INFO, TAG, msg);
        FileLogger.writeLogFile("app_log.txt", format(LOG_TIME_FORMAT) + " " + msg + "\n");
    }

    public static void camera(String msg) {
        println(Log.DEBUG, "camera", msg);
    }

    public static void logCamera(String msg) {
        println(Log.DEBUG, "camera", msg);
    }

    public static void logUsb(String msg) {
        println(Log.DEBUG, "usb", msg);
    }

    public static void logRtsp(String msg) {
        println(Log.DEBUG, "rtsp", msg);
    }

    public static void logRotation(String msg) {
        println(Log.DEBUG, "rotation", msg);
    }

    public static void render(String msg) {
        println(Log.DEBUG, "render", msg);
    }

    public static void lifecycle(String msg) {
        println(Log.DEBUG, "lifecycle", msg);
    }

    public static void logLifecycle(String msg) {
        println(Log.DEBUG, "lifecycle", msg);
    }

    public static void logCall(String msg) {
        println(Log.INFO, "call", msg);
    }

    public static void logState(String msg) {
        println(Log.INFO, "call", msg);
    }

    public static void logMedia(String msg) {
        println(Log.INFO, "media", msg);
    }

    public static void logMessaging(String msg) {
        println(Log.INFO, "messaging", msg);
    }

    public static void logResult(String msg) {
        println(Log.INFO, TAG, msg);
    }
}
