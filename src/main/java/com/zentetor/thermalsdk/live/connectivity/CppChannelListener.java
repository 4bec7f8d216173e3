package com.zentetor.thermalsdk.live.connectivity;

/**
 * A pure wrapper to the C++ ChannelListener. Used
 * for native calls to the java ChannelListener.
 *
 * @see ChannelListener
 */
@SuppressWarnings("unused") // called from native
final class CppChannelListener implements ChannelListener {
    private static native void nativeOnDataReceived(long instance, byte[] dataPtr);

    private static native void nativeDelete(long instance);

    private long mNativeInstance;

    /**
     * Private and reached only from native code, which owns the pointer passed in.
     */
    private CppChannelListener(long nativeInstance) {
        mNativeInstance = nativeInstance;
    }

    @Override
    protected void finalize() {
        // Zero marks the native object as already freed, so a second call does nothing.
        if (mNativeInstance != 0) {
            nativeDelete(mNativeInstance);
            mNativeInstance = 0;
        }
    }

    @Override
    public void onDataReceived(byte[] dataPtr) {
        // A zero handle means the native side is gone; this throws rather than passing 0 to native
        // code.
        if (mNativeInstance != 0)
            nativeOnDataReceived(mNativeInstance, dataPtr);
        else
            throw new NullPointerException("Native instance pointer is null when calling dataReceived");
    }
}
