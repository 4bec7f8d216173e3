package debug;

import android.util.Log;

import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

/**
 * Call debugging: a line goes to logcat and, when the call's log writer is given, into that
 * call's log file too.
 */
public abstract class DebugLog {

    private static final String TAG = "calllog";

    /** Debug logging is on when the log level is verbose (MISC_LOG_LEVEL 1). */
    public static boolean isEnabled() {
        return AppLog.level == 1;
    }

    public static void log(AvCallSession.CallLogWriter logger, String msg) {
        log(logger, TAG, msg);
    }

    public static void log(AvCallSession.CallLogWriter logger, String tag, String msg) {
        Log.d(tag == null || tag.isEmpty() ? TAG : tag, String.valueOf(msg));
        if (logger != null) {
            logger.log(msg);
        }
    }

    public static void write(AvCallSession.CallLogWriter logger, String msg) {
        log(logger, TAG, msg);
    }

    public static void d(String msg) {
        AppLog.d(msg);
    }
}
