package com.zentetor.thermalsdk.log;

/**
 * Custom Thermal Log backed by the native logger.
 * Handles LogLevel settings globally and can be switched on and off with one command!
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class ThermalLog {

    // Every logging method below skips the call entirely when tag or message is null, so no native
    // call ever sees null.
    private static boolean isNull(final Object obj) {
        return (obj == null);
    }

    // Prefixes that tell entry traces from exit traces; both are logged at debug level.
    private static final String TAG_ENTRY = "[>] ";
    private static final String TAG_EXIT = "[<] ";

    /**
     * Enable logging at Debug level, see {@link #setLogLevel(LogLevel)} to set the level explicitly!
     *
     * @deprecated use {@link #setLogLevel(LogLevel)} instead!
     */
    @Deprecated
    public static void enableLogging() {
        nativeSetLogLevel(LogLevel.DEBUG);
    }

    /**
     * Disable logging completely, see {@link #setLogLevel(LogLevel)} to enable logging.
     *
     * @deprecated use {@link #setLogLevel(LogLevel)} instead!
     */
    @Deprecated
    public static void disableLogging() {
        nativeSetLogLevel(LogLevel.NONE);
    }

    /**
     * Enum lists levels of logging.
     */
    public enum LogLevel {
        NONE,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE
    }

    /**
     * Determines log level.
     * @return True if logging is enabled ( i.e. if log level is NOT NONE )
     */
    public static boolean logEnabled() {
        // Any level other than NONE counts as enabled, even ERROR only.
        return nativeGetLogLevel() != LogLevel.NONE;
    }

    /**
     * Determines log level.
     * @param level Determines what messages are logged, level restricts, i.e. WARNING only logs warnings or errors, no INFO or VERBOSE.
     */
    public static void setLogLevel(final LogLevel level) {
        // The level is kept natively, so it applies to all callers of the process at once.
        nativeSetLogLevel(level);
    }

    public static LogLevel getLogLevel() {
        return nativeGetLogLevel();
    }

    /**
     * Log ENTRY trace.
     * @param tag Short unique identifier to determine from where we comes.
     * @param msg Log message.
     */
    public static void entry(final String tag, final String msg) {
        if (!isNull(tag) && !isNull(msg)) {
            // Entry traces go through the debug channel, so they disappear at INFO or lower.
            nativeDebug(tag, TAG_ENTRY + msg);
        }
    }

    /**
     * Log EXIT trace.
     * @param tag Short unique identifier to determine from where we comes.
     * @param msg Log message.
     */
    public static void exit(final String tag, final String msg) {
        if (!isNull(tag) && !isNull(msg)) {
            nativeDebug(tag, TAG_EXIT + msg);
        }
    }

    /**
     * Log ERROR trace.
     * @param tag Short unique identifier to determine from where we comes.
     * @param msg Log message.
     */
    public static void e(final String tag, final String msg) {
        if (!isNull(tag) && !isNull(msg)) {
            nativeError(tag, msg);
        }
    }

    /**
     * Log WARNING trace.
     * @param tag Short unique identifier to determine from where we comes.
     * @param msg Log message.
     */
    public static void w(final String tag, final String msg) {
        if (!isNull(tag) && !isNull(msg)) {
            nativeWarning(tag, msg);
        }
    }

    /**
     * Log INFO trace.
     * @param tag Short unique identifier to determine from where we comes.
     * @param msg Log message.
     */
    public static void i(final String tag, final String msg) {
        if (!isNull(tag) && !isNull(msg)) {
            nativeInfo(tag, msg);
        }
    }

    /**
     * Log DEBUG trace.
     * @param tag Short unique identifier to determine from where we comes.
     * @param msg Log message.
     */
    public static void d(final String tag, final String msg) {
        if (!isNull(tag) && !isNull(msg)) {
            nativeDebug(tag, msg);
        }
    }

    /**
     * Log VERBOSE trace.
     * @param tag Short unique identifier to determine from where we comes.
     * @param msg Log message.
     */
    public static void v(final String tag, final String msg) {
        if (!isNull(tag) && !isNull(msg)) {
            nativeVerbose(tag, msg);
        }
    }

    private static native void nativeError(String tag, String msg);

    private static native void nativeWarning(String tag, String msg);

    private static native void nativeInfo(String tag, String msg);

    private static native void nativeDebug(String tag, String msg);

    private static native void nativeVerbose(String tag, String msg);

    private static native void nativeSetLogLevel(LogLevel level);

    private static native LogLevel nativeGetLogLevel();

    // Upper case digits, so for example the bytes 0x01, 0xFF and 0x15 give "01FF15".
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Helper to convert byte[] to a String.
     *
     * @param data data to be converted to String, each byte will be represented by 2 chars
     * @return String containing "01FF15" and NOT "0,1,255,12"
     */
    @SuppressWarnings("WeakerAccess")
    public static String bytesToHex(final byte[] data) {
        // Each byte takes exactly two chars; an empty array gives an empty string. A null array
        // throws NullPointerException.
        final char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before the nibbles are
            // split.
            final int v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
