/*
 * Maps the USB scanner's error enum to and from category error codes through one lazily created
 * instance. createErrorCode stores the constant's ordinal, and getMessage turns that number back
 * into the constant and then into a fixed user-facing text.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import com.zentetor.thermalsdk.ErrorCategory;
import com.zentetor.thermalsdk.ErrorCode;

/**
 * The error category for USB scanner errors
 * <p>
 * Contained by the ErrorCode for exceptions.
 */
final class UsbScannerErrorCategory extends ErrorCategory {
    private static UsbScannerErrorCategory singletonInstance;

    /**
     * The error codes in the category
     */
    public enum Errc {

        /**
         * Codes are ordinals, so this constant is code 0 and each later one counts up by one.
         * Reordering or inserting constants changes the numbers already handed out.
         */
        CANT_INIT_SYSTEM_USB_SERVICE,
        USB_HOST_UNSUPPORTED,
        FAILED_TO_CONNECT_UNPLUGGED,
        FAILED_TO_CONNECT_TRY_RESTARTING,
        DEVICE_PERMISSION_DENIED,
        CANT_OPEN_USB_DEVICE
    }


    private UsbScannerErrorCategory() {
    }

    public static ErrorCode createErrorCode(final Errc errcode) {
        // For example, USB_HOST_UNSUPPORTED has ordinal 1, so it becomes code 1 in this category.
        return getInstance().createErrorCode(errcode.ordinal());
    }

    public static UsbScannerErrorCategory getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new UsbScannerErrorCategory();
        }
        return singletonInstance;
    }


    @Override
    protected String getMessage(int errorCode) {
        // An int outside 0 to 5 throws ArrayIndexOutOfBoundsException instead of reaching the
        // default text below.
        return getMessage(Errc.values()[errorCode]);
    }

    private String getMessage(final Errc errcode) {
        switch (errcode) {

            case CANT_INIT_SYSTEM_USB_SERVICE:
                return "Can't init SystemService (USB_SERVICE)";

            case USB_HOST_UNSUPPORTED:
                return "USB_HOST feature is not supported by this device.";

            case FAILED_TO_CONNECT_UNPLUGGED:
                return "Connection failed. Please check if USB device is plugged in and powered on.";

            case FAILED_TO_CONNECT_TRY_RESTARTING:
                return "Connection failed. Try restarting your USB device.";

            case DEVICE_PERMISSION_DENIED:
                return "No Android USB permission to the device granted";
            case CANT_OPEN_USB_DEVICE:
                return "Can't open USB device. Make sure you have proper access permissions.";
            default:
                return "Unknown error";
        }
    }

}
