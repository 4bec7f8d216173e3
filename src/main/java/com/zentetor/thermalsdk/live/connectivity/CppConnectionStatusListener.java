package com.zentetor.thermalsdk.live.connectivity;

import com.zentetor.thermalsdk.ErrorCode;

/**
 * A pure wrapper to the C++ ConnectionStatusListener. Used
 * for native calls to the java ConnectionStatusListener.
 * Wraps and calls down to the native implementation
 * of the ConnectionStatusListeners
 *
 * @see ConnectionStatusListener
 */
@SuppressWarnings("unused") // called from native code
final class CppConnectionStatusListener implements ConnectionStatusListener {
    private static native void nativeOnConnectionStatusChanged(long nativeInstance, ConnectionStatus status, ErrorCode errorCode);

    private static native void nativeDelete(long nativeInstance);

    private long mNativeInstance;

    /**
     * Only native code builds these, passing a pointer to its own listener.
     */
    private CppConnectionStatusListener(long nativeInstance) {
        mNativeInstance = nativeInstance;
    }

    @Override
    protected void finalize() {
        // The handle is reset to zero after nativeDelete so the native listener is freed once at
        // most.
        if (mNativeInstance != 0) {
            nativeDelete(mNativeInstance);
            mNativeInstance = 0;
        }
    }

    @Override
    public void onConnectionStatusChanged(ConnectionStatus status, ErrorCode errorCode) {
        // The status and error code are passed to native code unchanged; once the handle is zero
        // this throws NullPointerException.
        if (mNativeInstance != 0)
            nativeOnConnectionStatusChanged(mNativeInstance, status, errorCode);
        else
            throw new NullPointerException("Native instance pointer is null when calling onConnectionStatusChanged");
    }
}
