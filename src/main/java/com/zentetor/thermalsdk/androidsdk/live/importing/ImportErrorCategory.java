package com.zentetor.thermalsdk.androidsdk.live.importing;

import com.zentetor.thermalsdk.ErrorCategory;
import com.zentetor.thermalsdk.ErrorCode;

/**
 * This class represents importer errors
 */
final class ImportErrorCategory extends ErrorCategory {
    /**
     * Enum of all the possible error codes in the importer error category
     */
    public enum Errc {
        /**
         * No error
         */
        OK,
        /**
         * Can't init system service
         */
        CANT_INIT_SYSTEM_USB_SERVICE,

        /**
         * Can't open USB device
         */
        CANT_OPEN_USB_DEVICE,

        /**
         * Mass storage not ready
         */
        MASS_STORAGE_NOT_READY,

        /**
         * File not found
         */
        FILE_NOT_FOUND,

        /**
         * General IO error
         */
        GENERAL_IO_ERROR
    }

    private static ImportErrorCategory singletonInstance;

    private ImportErrorCategory() {
    }

    /**
     * Get an {@link ErrorCode} for a specific message
     *
     * @param errc the error enum come from
     * @return new {@link ErrorCode} instance
     */
    public static ErrorCode createErrorCode(final Errc errc) {
        // The ordinal is the code stored in the ErrorCode, so enum order must stay fixed;
        // getMessage(int) maps it back by index.
        return getInstance().createErrorCode(errc.ordinal());
    }

    /**
     * Returns instance of this error category
     *
     * @return the category
     */
    public static ImportErrorCategory getInstance() {
        // Lazy creation with no locking: two threads calling at once may each build an instance.
        if (singletonInstance == null) {
            singletonInstance = new ImportErrorCategory();
        }

        return singletonInstance;
    }

    @Override
    protected String getMessage(int errc) {
        // Indexes values() by ordinal; a code outside the enum's range throws
        // ArrayIndexOutOfBoundsException before reaching the default branch.
        return getMessage(Errc.values()[errc]);
    }

    private String getMessage(final Errc errc) {
        switch (errc) {
            case OK:
                // OK maps to an empty message.
                return "";
            case CANT_INIT_SYSTEM_USB_SERVICE:
                return "Can't init SystemService (USB_SERVICE)";
            case CANT_OPEN_USB_DEVICE:
                return "Can't open USB device. Make sure you have proper access permissions.";
            case MASS_STORAGE_NOT_READY:
                return "Mass storage root is not prepared.";
            case FILE_NOT_FOUND:
                return "Unable to find specified file.";
            case GENERAL_IO_ERROR:
                return "General IO exception occurred. See LogCat output for details.";
            default:
                return "Unknown error";
        }
    }
}
