package com.selvovel.glxss.common.exception;

/**
 * The platform's checked error: a result code with its message.
 */
public class BaseException extends Exception {
    private final int code;

    public BaseException(String message) {
        this(0, message);
    }

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BaseException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
