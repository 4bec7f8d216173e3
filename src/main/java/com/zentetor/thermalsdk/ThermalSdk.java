/*
 * Private static entry point into the native SDK that other classes reach by reflection. Its
 * static initializer runs on first use of the class. Under the plain Java environment it loads no
 * library here, and on Android it loads "atlas_native", falling back to "atlas_native_d" if the
 * first fails. Any other environment throws, and init sets up logging before handing the path to
 * native initialization.
 */
package com.zentetor.thermalsdk;

import com.zentetor.thermalsdk.log.ThermalLog;

final class ThermalSdk {

    private ThermalSdk() {
    }

    private native static String getCommitHash();

    private native static String getVersion();

    private native static void initNative(String path);

    private static void init() {
        init("", ThermalLog.LogLevel.NONE);
    }

    private static void loadAndroidLibrary() {
        try{
            System.loadLibrary("atlas_native");
        }
        catch(java.lang.UnsatisfiedLinkError e){
            System.loadLibrary("atlas_native_d");
        }
    }

    private static void init(ThermalLog.LogLevel level) {
        init("", level);
    }

    private static void init(String path, ThermalLog.LogLevel logLevel) {
        // NONE turns logging off entirely; any other level enables logging at that level.
        if (logLevel != ThermalLog.LogLevel.NONE) {
            ThermalLog.enableLogging();
            ThermalLog.setLogLevel(logLevel);
        } else {
            ThermalLog.disableLogging();
        }
        initNative(path);
    }

    static {
        if (Environment.isJava()) {
        } else if (Environment.isAndroid()) {
            loadAndroidLibrary();
        } else {
            throw new RuntimeException("Unknown build environment, can't load FLIR Thermal SDK, build environment: " + Environment.getBuildEnvironment());
        }
    }
}
