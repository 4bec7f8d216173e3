/*
 * Wraps a native scanner handle held as a long and forwards scan, poll and stop to static native
 * methods that take that handle. Once close has set the handle to zero, each of those three throws
 * NullPointerException instead of calling native code.
 */
package com.zentetor.thermalsdk.live.discovery;

final class CppCameraScanner implements CameraScanner {
    private CppCameraScanner(long nativeInstance) {
        this.mNativeInstance = nativeInstance;
    }

    /**
     * Native handle; zero means it has been released.
     */
    private long mNativeInstance;

    @Override
    public void close()
    {
        // The zero check makes close idempotent, so a second call, or finalize after an explicit
        // close, does not delete the native object twice.
        if (this.mNativeInstance != 0) {
            CppCameraScanner.nativeDelete(this.mNativeInstance);
            this.mNativeInstance = 0;
        }
    }

    /**
     * Releases the native object if the caller never called close.
     */
    protected void finalize()
    {
        close();
    }
    @Override
    public void poll() {
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling poll");
        }
        nativePoll(this.mNativeInstance);
    }

    private static native void nativeDelete(long nativeInstance);

    private static native void nativePoll(long nativeInstance);

    @Override
    public void scan(DiscoveryEventListener listener) {
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when starting the scan");
        }
        nativeScan(this.mNativeInstance, listener);
    }

    private static native void nativeScan(long nativeInstance, DiscoveryEventListener listener);


    @Override
    public void stop() {
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when stopping the scan");
        }
        nativeStop(this.mNativeInstance);
    }

    private static native void nativeStop(long nativeInstance);

}
