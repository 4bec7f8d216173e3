/*
 * Translates Wi-Fi discovery error constants into category error codes by ordinal, and back into
 * readable messages, through a single lazily built instance.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import com.zentetor.thermalsdk.ErrorCategory;
import com.zentetor.thermalsdk.ErrorCode;

/**
 * The error category for Wifi discovery errors
 * <p>
 * Contained by the ErrorCode for exceptions.
 */
public final class WifiErrorCategory extends ErrorCategory {
    private static WifiErrorCategory singletonInstance;

    // error codes
    public enum Errc {
        /**
         * OK has ordinal 0, so code 0 means no error, and the other constants follow as codes 1 to
         * 3.
         */
        OK,
        NO_NETWORK_CONNECTION_AVAILABLE,
        INVALID_NETWORK,
        NETWORK_DISCONNECTED
    }

    private WifiErrorCategory() {
    }

    public static ErrorCode createErrorCode(Errc errc) {
        return getInstance().createErrorCode(errc.ordinal());
    }

    public static WifiErrorCategory getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new WifiErrorCategory();
        }
        return singletonInstance;
    }

    protected String getMessage(int errorCode) {
        // Turns the number back into its constant by index, so a value outside 0 to 3 throws
        // rather than giving the unknown-error text.
        return getMessage(Errc.values()[errorCode]);
    }

    private String getMessage(final Errc errcode) {
        switch (errcode) {
            case OK:
                return "";
            case NO_NETWORK_CONNECTION_AVAILABLE:
                return "No Wifi network connection available.";
            case INVALID_NETWORK:
                return "Cannot perform discovery on this network.";
            case NETWORK_DISCONNECTED:
                return "Discovery interrupted - current network disconnected.";
            // Reached only if a constant is added without its own case here.
            default:
                return "Unknown error.";
        }
    }
}
