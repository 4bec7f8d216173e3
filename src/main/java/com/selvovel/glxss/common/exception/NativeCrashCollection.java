package com.selvovel.glxss.common.exception;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the report of a crash of this process into the crash directory given at start-up, one
 * file a crash, then hands the crash on to the handler that was there before.
 */
public class NativeCrashCollection {
    private static final String TAG = "NativeCrashCollection";
    private static NativeCrashCollection instance;
    private volatile String crashDir;

    private NativeCrashCollection() {
    }

    public static synchronized NativeCrashCollection getInstance() {
        if (instance == null) {
            instance = new NativeCrashCollection();
        }
        return instance;
    }

    public synchronized void crashCollectionInit(String dir) {
        boolean installed = crashDir != null;
        crashDir = dir;
        if (installed) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            File file = new File(crashDir, "crash_" + System.currentTimeMillis() + ".log");
            try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                writer.println("thread: " + thread.getName());
                error.printStackTrace(writer);
            } catch (Exception e) {
                Log.e(TAG, "can't write " + file, e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
