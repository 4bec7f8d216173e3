/*
 * Subclasses map integer codes to messages, while each instance owns a native category handle that
 * is created at construction and released once in finalize. ErrorCode values built here carry that
 * handle.
 */
package com.zentetor.thermalsdk;

public abstract class ErrorCategory {

    private long nativeCategory;

    protected ErrorCategory() {

        nativeCategory = createNativeCategory();
    }

    @Override
    protected void finalize() {
        if (nativeCategory != 0) {
            deleteNativeCategory(nativeCategory);
            nativeCategory = 0;
        }
    }


    private native long createNativeCategory();

    private static native void deleteNativeCategory(long categoryHandle);

    protected abstract String getMessage(int errorCode);

    protected ErrorCode createErrorCode(int errorCode){
        return new ErrorCode(errorCode, this.nativeCategory);
    }
}
