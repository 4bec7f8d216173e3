package com.zentetor.thermalsdk.androidsdk.live.discovery;

import com.zentetor.thermalsdk.ErrorCategory;
import com.zentetor.thermalsdk.ErrorCode;

import java.util.ArrayList;

/**
 * The error category system for collecting and identifying exceptions
 * <p>
 * Currently simply collects the error messages in a list.
 * <p>
 * Contained by the ErrorCode for exceptions.
 */
final class ExceptionErrorCategory extends ErrorCategory {
    private static ExceptionErrorCategory singletonInstance;

    private ExceptionErrorCategory() {
        errorMessages = new ArrayList<>();

    }
    public static ExceptionErrorCategory getInstance() {
        // Lazy creation without synchronization, so two threads calling at once can each build an
        // instance with its own message list.
        if (singletonInstance == null) {
            singletonInstance = new ExceptionErrorCategory();
        }
        return singletonInstance;
    }

    /**
     * Adds the message if not added already
     * @param message - the message to add
     * @return the error code in the category
     */
    private int insertMessage(String message) {
        // Codes are the message's index plus one, so the first message gets code 1 and a repeated
        // message always maps back to the code it got first.
        int errc = errorMessages.indexOf(message);
        if (errc == -1) {
            errorMessages.add(message);
            // After appending, the list size equals the new message's index plus one, which
            // matches the code returned for an existing entry.
            return errorMessages.size();
        }

        return errc + 1;
    }

    /**
     * Returns the error code to identify this exception
     * @param message - the exception message
     * @return the error code to the exception
     */
    public ErrorCode createErrorCode(String message) {
        return createErrorCode(insertMessage(message));
    }

    protected String getMessage(int errorCode) {
        // Reverses the plus-one mapping; a code of 0 or one larger than the list size throws
        // IndexOutOfBoundsException.
        return errorMessages.get(errorCode-1);
    }

    private ArrayList<String> errorMessages;
}
