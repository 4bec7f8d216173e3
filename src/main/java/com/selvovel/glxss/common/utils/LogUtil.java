/*
 * Static logging facade over the Logger library. Every public d, i, v, w and e overload either
 * fills in the default tag or goes straight to a private log helper, and each helper formats the
 * tag and message into one line. setDebug and both setLogSaveLocal methods share the static flags
 * and rebuild Logger's adapter list. The console adapter checks debugEnabled on each call, and a
 * CSV disk adapter is added while local saving is on. This class registers no adapter until one of
 * these setters runs.
 */
package com.selvovel.glxss.common.utils;

import com.selvovel.support.logger.AndroidLogAdapter;
import com.selvovel.support.logger.CsvFormatStrategy;
import com.selvovel.support.logger.DiskLogAdapter;
import com.selvovel.support.logger.Logger;
import com.selvovel.support.logger.PrettyFormatStrategy;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogUtil {

    /**
     * Default tag for every overload that takes no tag, and the tag given to both the console and
     * the CSV format strategies.
     */
    private static final String TAG = "GLXSS_SDK";

    /**
     * One shared console format, reused by every console adapter the setters create: thread info
     * on, three stack frames shown, offset by one frame.
     */
    private static final PrettyFormatStrategy formatStrategy = PrettyFormatStrategy
            .newBuilder()
            .tag(TAG)
            .showThreadInfo(true)
            .methodCount(3)
            .methodOffset(1)
            .build();
    /**
     * Read live by the console adapter's isLoggable, so changing it enables or silences console
     * output even for adapters already registered.
     */
    private static boolean debugEnabled = false;
    /**
     * setDebug checks this flag to decide whether to re-add diskLogAdapter after it clears the
     * adapter list.
     */
    private static boolean saveLocalEnabled = false;
    /**
     * Newest disk adapter. The field keeps it after saving is turned off, but setDebug re-adds it
     * only while saveLocalEnabled is true.
     */
    private static DiskLogAdapter diskLogAdapter;

    private LogUtil() {

    }

    /**
     * The tag argument is not handed to Logger as a tag; it is formatted into the text, so tag
     * "Net" and msg "x" give "tag = Net  | msg = x".
     */
    private static void logError(String tag, Object msg) {
        Logger.e("tag = %s  | msg = %s", tag, msg);
    }

    private static void logInfo(String tag, Object msg) {
        Logger.i("tag = %s  | msg = %s", tag, msg);
    }

    /**
     * The JSON, Map, Collection and String overloads pass the object itself as msg, so %s prints
     * its toString, and a null argument prints as null.
     */
    public static void d(JSONArray jsonArray) {
        d(TAG, jsonArray);
    }

    public static void e(JSONArray jsonArray) {
        e(TAG, jsonArray);
    }

    public static void i(JSONArray jsonArray) {
        i(TAG, jsonArray);
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static boolean isSaveLocal() {
        return saveLocalEnabled;
    }

    /**
     * Does nothing when the value is unchanged, so setDebug(false) on a fresh class leaves no
     * adapter registered; otherwise it stores the flag and rebuilds the adapter list.
     */
    public static void setDebug(boolean enable) {
        if (enable != debugEnabled) {
            debugEnabled = enable;
            // This also drops any disk adapter added by setLogSaveLocal, so it is added back
            // below while saving is on.
            Logger.clearLogAdapters();
            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
                @Override
                public boolean isLoggable(int priority, String tag) {
                    return debugEnabled;
                }
            });
            if (saveLocalEnabled && diskLogAdapter != null) {
                Logger.addLogAdapter(diskLogAdapter);
            }
        }
    }

    /**
     * Turning saving on adds a CSV disk adapter only when saving was off, so repeated true calls
     * register no duplicates. Turning it off clears every adapter and puts back only a console
     * adapter gated by debugEnabled.
     */
    public static void setLogSaveLocal(boolean saveLog) {
        if (saveLog) {
            if (!saveLocalEnabled) {
                CsvFormatStrategy csvFormatStrategy = CsvFormatStrategy.newBuilder()
                        .tag(TAG)
                        .build();
                diskLogAdapter = new DiskLogAdapter(csvFormatStrategy);
                Logger.addLogAdapter(diskLogAdapter);
            }
        } else {
            // Clearing is the only way this method drops the disk adapter, which is why the
            // console adapter has to be added again.
            Logger.clearLogAdapters();
            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
                @Override
                public boolean isLoggable(int priority, String tag) {
                    return debugEnabled;
                }
            });
        }

        // Set last so that the !saveLocalEnabled check above still sees the previous state.
        saveLocalEnabled = saveLog;
    }

    public static void v(JSONArray jsonArray) {
        v(TAG, jsonArray);
    }

    public static void w(JSONArray jsonArray) {
        w(TAG, jsonArray);
    }

    private static void logDebug(String tag, Object msg) {
        Logger.d("tag = %s  | msg = %s", tag, msg);
    }

    public static void d(String tag, JSONArray jsonArray) {
        logDebug(tag, jsonArray);
    }

    public static void e(JSONArray jsonArray, Throwable t) {
        e(TAG, jsonArray, t);
    }

    public static void i(String tag, JSONArray jsonArray) {
        logInfo(tag, jsonArray);
    }

    public static void v(String tag, JSONArray jsonArray) {
        logVerbose(tag, jsonArray);
    }

    public static void w(String tag, JSONArray jsonArray) {
        logWarning(tag, jsonArray);
    }

    /**
     * Throwable variant: Logger.e receives t first, ahead of the format string and its two
     * arguments.
     */
    private static void logError(String tag, Object msg, Throwable t) {
        Logger.e(t, "tag = %s  | msg = %s", tag, msg);
    }

    public static void d(JSONObject jsonObject) {
        d(TAG, jsonObject);
    }

    public static void e(String tag, JSONArray jsonArray) {
        logError(tag, jsonArray);
    }

    public static void i(JSONObject jsonObject) {
        i(TAG, jsonObject);
    }

    public static void v(JSONObject jsonObject) {
        v(TAG, jsonObject);
    }

    public static void w(JSONObject jsonObject) {
        w(TAG, jsonObject);
    }

    private static void logVerbose(String tag, Object msg) {
        Logger.v("tag = %s  | msg = %s", tag, msg);
    }

    public static void d(String tag, JSONObject jsonObject) {
        logDebug(tag, jsonObject);
    }

    public static void e(String tag, JSONArray jsonArray, Throwable t) {
        logError(tag, jsonArray, t);
    }

    public static void i(String tag, JSONObject jsonObject) {
        logInfo(tag, jsonObject);
    }

    public static void v(String tag, JSONObject jsonObject) {
        logVerbose(tag, jsonObject);
    }

    public static void w(String tag, JSONObject jsonObject) {
        logWarning(tag, jsonObject);
    }

    private static void logWarning(String tag, Object msg) {
        Logger.w("tag = %s  | msg = %s", tag, msg);
    }

    public static void d(Map map) {
        d(TAG, map);
    }

    public static void e(JSONObject jsonObject) {
        e(TAG, jsonObject);
    }

    public static void i(Map map) {
        i(TAG, map);
    }

    public static void v(Map map) {
        v(TAG, map);
    }

    public static void w(Map map) {
        w(TAG, map);
    }

    public static void d(String tag, Map map) {
        logDebug(tag, map);
    }

    public static void e(JSONObject jsonObject, Throwable t) {
        e(TAG, jsonObject, t);
    }

    public static void i(String tag, Map map) {
        logInfo(tag, map);
    }

    public static void v(String tag, Map map) {
        logVerbose(tag, map);
    }

    public static void w(String tag, Map map) {
        logWarning(tag, map);
    }

    public static void d(Collection collection) {
        d(TAG, collection);
    }

    public static void e(Map map) {
        e(TAG, map);
    }

    public static void i(Collection collection) {
        i(TAG, collection);
    }

    public static void v(Collection collection) {
        v(TAG, collection);
    }

    public static void w(Collection collection) {
        w(TAG, collection);
    }

    public static void d(String tag, Collection collection) {
        logDebug(tag, collection);
    }

    public static void e(Map map, Throwable t) {
        e(TAG, map, t);
    }

    public static void i(String tag, Collection collection) {
        logInfo(tag, collection);
    }

    public static void v(String tag, Collection collection) {
        logVerbose(tag, collection);
    }

    public static void w(String tag, Collection collection) {
        logWarning(tag, collection);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String tag, JSONObject jsonObject) {
        logError(tag, jsonObject);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    /**
     * Same as setLogSaveLocal(boolean), but passes saveLogPath to the CSV strategy. The path takes
     * effect only when saving goes from off to on; while saving is already on, the call changes
     * nothing, so turn saving off first to switch paths.
     */
    public static void setLogSaveLocal(boolean saveLog, String saveLogPath) {
        if (saveLog) {
            if (!saveLocalEnabled) {
                CsvFormatStrategy csvFormatStrategy = CsvFormatStrategy.newBuilder()
                        .tag(TAG)
                        .path(saveLogPath)
                        .build();
                diskLogAdapter = new DiskLogAdapter(csvFormatStrategy);
                Logger.addLogAdapter(diskLogAdapter);
            }
        } else {
            Logger.clearLogAdapters();
            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
                @Override
                public boolean isLoggable(int priority, String tag) {
                    return debugEnabled;
                }
            });
        }

        saveLocalEnabled = saveLog;
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void d(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void e(String tag, JSONObject jsonObject, Throwable t) {
        logError(tag, jsonObject, t);
    }

    public static void i(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void v(String tag, String msg) {
        logVerbose(tag, msg);
    }

    /**
     * Logs only t.getMessage() at warning level with no stack trace; a throwable whose message is
     * null logs msg = null.
     */
    public static void w(Throwable t) {
        w(TAG, t.getMessage());
    }

    public static void e(String tag, Map map) {
        logError(tag, map);
    }

    public static void w(String tag, String msg) {
        logWarning(tag, msg);
    }

    public static void e(String tag, Map map, Throwable t) {
        logError(tag, map, t);
    }

    public static void w(String tag, Throwable t) {
        logWarning(tag, t.getMessage());
    }

    public static void e(Collection collection) {
        e(TAG, collection);
    }

    public static void e(Collection collection, Throwable t) {
        e(TAG, collection, t);
    }

    public static void e(String tag, Collection collection) {
        logError(tag, collection);
    }

    public static void e(String tag, Collection collection, Throwable t) {
        logError(tag, collection, t);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * Because this overload takes (String, Throwable), a call such as e(someTag, exception) lands
     * here. someTag then becomes the message under the default TAG, with the exception attached.
     */
    public static void e(String msg, Throwable t) {
        e(TAG, msg, t);
    }

    public static void e(String tag, String msg) {
        logError(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        logError(tag, msg, t);
    }
}
