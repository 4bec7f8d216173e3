// Stand-in for org.webrtc.Logging of the app's WebRTC build (native media engine, not served): the engine's log.
// Lines at or above the severity given to enableLogToDebugOutput go to Android's log, and every line goes to the
// log files open as CallSessionFileRotatingLogSink.
package org.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Logging {
    public enum Severity {
        LS_VERBOSE,
        LS_INFO,
        LS_WARNING,
        LS_ERROR,
        LS_NONE
    }

    private static Severity debugOutput = Severity.LS_NONE;
    static final List<CallSessionFileRotatingLogSink> sinks = new ArrayList<>();

    public static synchronized void enableLogToDebugOutput(Severity severity) {
        debugOutput = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    private static synchronized void log(Severity severity, String tag, String message) {
        if (severity.compareTo(debugOutput) >= 0 && debugOutput != Severity.LS_NONE) {
            Log.d(tag, message);
        }
        for (CallSessionFileRotatingLogSink sink : sinks) {
            sink.write(severity, tag + ": " + message);
        }
    }
}
