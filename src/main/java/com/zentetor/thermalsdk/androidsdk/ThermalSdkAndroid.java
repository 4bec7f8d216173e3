/*
 * Android-facing facade that forwards version, commit hash and initialization to private static
 * methods of the core SDK class through reflection. After core initialization it registers the
 * Android scanner, connector and importer helpers by reflectively calling a static register method
 * on each with the Context. Every reflective failure is rethrown as a RuntimeException carrying
 * only the original message.
 */
package com.zentetor.thermalsdk.androidsdk;

import android.content.Context;

import com.zentetor.thermalsdk.log.ThermalLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThermalSdkAndroid {

    /**
     * Set only by initForTests and returned by getTestContext.
     */
    private static Context testContext;

    private ThermalSdkAndroid() {
    }

    private static String callThermalSdkGetCommitHash() {
        try {
            // Class.forName initializes the class, so the first such call runs its static
            // initializer and, on Android, loads the native library.
            Class<?> sdkClass = Class.forName("com.zentetor.thermalsdk.ThermalSdk");
            Method method = sdkClass.getDeclaredMethod("getCommitHash");
            // The target methods are private, so access must be opened before invoke.
            method.setAccessible(true);
            // Null receiver because the target is static.
            Object result = method.invoke(null);
            return (String) result;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException("Unable to call ThermalSdk.getCommitHash(): " + e.getMessage());
        }
    }

    private static String callThermalSdkGetVersion() {
        try {
            Class<?> sdkClass = Class.forName("com.zentetor.thermalsdk.ThermalSdk");
            Method method = sdkClass.getDeclaredMethod("getVersion");
            method.setAccessible(true);
            Object result = method.invoke(null);
            return (String) result;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException("Unable to call ThermalSdk.getVersion(): " + e.getMessage());
        }
    }

    private static void callThermalSdkInit(ThermalLog.LogLevel logLevel) {
        try {
            Class<?> sdkClass = Class.forName("com.zentetor.thermalsdk.ThermalSdk");
            // The LogLevel parameter type selects the one-argument overload, which passes an empty
            // path to the native initializer.
            Method method = sdkClass.getDeclaredMethod("init", ThermalLog.LogLevel.class);
            method.setAccessible(true);
            method.invoke(null, logLevel);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException("Unable to call ThermalSdk.init(): " + e.getMessage());
        }
    }

    /**
     * Gets the string representation of the commit hash from which the SDK was built
     *
     * @return String hash
     */
    public static String getCommitHash() {
        return callThermalSdkGetCommitHash();
    }

    private static Context getTestContext() {
        return testContext;
    }

    /**
     * Returns the version string currently in use.
     *
     * @return String representation
     */
    public static String getVersion() {
        return callThermalSdkGetVersion();
    }

    /**
     * Init thermal sdk
     *
     * @param context Application context is required to interact with resources on the platform
     */
    public static void init(final Context context) {
        // Defaults to NONE, which disables internal logging.
        init(context, ThermalLog.LogLevel.NONE);
    }

    private static void initAndroidComponents(Context context) {
        try {
            final Class<?> scannerFactoryClass = Class.forName("com.zentetor.thermalsdk.androidsdk.live.discovery.ScannerFactoryAndroidHelper");
            final Class<?> connectorFactoryClass = Class.forName("com.zentetor.thermalsdk.androidsdk.live.connectivity.ConnectorFactoryAndroidHelper");
            final Class<?> importerFactoryClass = Class.forName("com.zentetor.thermalsdk.androidsdk.live.importing.ImporterFactoryAndroidHelper");

            // Each helper must declare a static method of that exact name taking a single Context
            // parameter.
            Method registerAndroidScanners = scannerFactoryClass.getDeclaredMethod("registerAndroidScanners", Context.class);
            Method registerAndroidConnectors = connectorFactoryClass.getDeclaredMethod("registerAndroidConnectors", Context.class);
            Method registerAndroidImporters = importerFactoryClass.getDeclaredMethod("registerAndroidImporters", Context.class);

            // Make the register methods accessible before invoking them
            registerAndroidScanners.setAccessible(true);
            registerAndroidConnectors.setAccessible(true);
            registerAndroidImporters.setAccessible(true);

            // Registration runs in the order scanners, connectors, importers; if one throws, the
            // later ones are not registered.
            registerAndroidScanners.invoke(null, context);
            registerAndroidConnectors.invoke(null, context);
            registerAndroidImporters.invoke(null, context);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException("Unable to initialize Android connectors/scanners/importers: " + e.getMessage());
        }

    }

    private static void initForTests(final Context context) {
        // The context is stored before initialization, so it stays set even if init throws.
        testContext = context;
        init(context, ThermalLog.LogLevel.VERBOSE);
    }

    /**
     * Init thermal sdk
     *
     * @param context  Application context is required to interact with resources on the platform
     * @param logLevel Log level used for logging internal activity inside of the ThermalSdk
     */
    public static void init(final Context context, ThermalLog.LogLevel logLevel) {
        // Core initialization comes first, and a failure here throws before any Android component
        // is registered.
        callThermalSdkInit(logLevel);
        initAndroidComponents(context);
    }
}
