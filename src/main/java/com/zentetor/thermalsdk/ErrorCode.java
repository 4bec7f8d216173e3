/*
 * Pairs an integer code with the native handle of the category that produced it. Equality and
 * hashing use both values, so the same code from two categories is unequal. The message text is
 * fetched from native code on every call.
 */
package com.zentetor.thermalsdk;

import java.util.Objects;

public final class ErrorCode {

    private int code;

    private long nativeCategory;

    ErrorCode(int code, long nativeCategory) {
        this.code = code;
        this.nativeCategory = nativeCategory;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ErrorCode errorCode = (ErrorCode) o;
        return Objects.equals(code, errorCode.code) &&
                Objects.equals(nativeCategory, errorCode.nativeCategory);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return nativeGetMessage();
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, nativeCategory);
    }

    public boolean isError() {
        // Zero is the only code treated as success; any other value, negative included, is an
        // error.
        return code != 0;
    }

    private native String nativeGetMessage();

    @Override
    public String toString() {
        // Building the string calls into native code for the message.
        return "ErrorCode{" +
                "message='" + getMessage() + '\'' +
                ", code=" + getCode() +
                '}';
    }
}
