package com.zentetor.thermalsdk.androidsdk.live.connectivity;

import com.zentetor.thermalsdk.ErrorCategory;
import com.zentetor.thermalsdk.ErrorCode;

/**
 * The error category for USB connector errors
 * <p>
 * Contained by the ErrorCode for exceptions.
 */
final class UsbConnectorErrorCategory extends ErrorCategory {
    private static UsbConnectorErrorCategory singletonInstance;

    /**
     * The error codes in the category
     */
    public enum Errc {
        OK,
        INVALID_PARAMETERS,
        INCORRECT_USB_STATE,
        UNABLE_TO_CLAIM_INTERFACE,
        CANT_SEND_DATA,
        GENERAL_IO_ERROR
    }

    private UsbConnectorErrorCategory() {
    }

    public static ErrorCode createErrorCode(final Errc errcode) {
        return getInstance().createErrorCode(errcode.ordinal());
    }

    public static UsbConnectorErrorCategory getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new UsbConnectorErrorCategory();
        }
        return singletonInstance;
    }

    @Override
    protected String getMessage(int errorCode) {
        return getMessage(Errc.values()[errorCode]);
    }

    private String getMessage(final Errc errcode) {
        switch (errcode) {
            case OK:
                return "OK";
            case INVALID_PARAMETERS:
                return "Invalid parameters";
            case INCORRECT_USB_STATE:
                return "The USB connection is in the wrong state for this operation";
            case UNABLE_TO_CLAIM_INTERFACE:
                return "Unable to claim the USB interfaces of the device";
            case CANT_SEND_DATA:
                return "Can't send data to the USB device";
            case GENERAL_IO_ERROR:
                return "USB i/o error";
            default:
                return "Unknown error";
        }
    }
}
