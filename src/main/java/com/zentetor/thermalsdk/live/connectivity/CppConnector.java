/*
 * Java-side handle for a native connector: each Connector method forwards to a static native
 * function, passing the stored native instance value as the first argument. The value is set once
 * by the private constructor, and close() releases it through nativeDelete and then sets it to
 * zero. Every forwarding method checks for zero first and throws NullPointerException, so a call
 * after close() fails in Java instead of reaching native code. finalize() calls close(), so an
 * unclosed connector is released if it is finalized, and an earlier explicit close() turns that
 * into a no-op.
 */
package com.zentetor.thermalsdk.live.connectivity;

import com.zentetor.thermalsdk.ErrorCode;
import com.zentetor.thermalsdk.live.Identity;

/**
 * A pure wrapper to the C++ Connector. Used
 * for native calls to the java Connector.
 * Wraps and calls down to the native implementation
 * of the Connector.
 *
 * @see Connector
 */
final class CppConnector implements Connector {
    /**
     * These natives are static, so the native handle is passed explicitly on each call instead of
     * the Java object.
     */
    private static native ErrorCode nativeConnect(long nativeInstance, Identity camera);

    private static native void nativeDelete(long nativeInstance);

    private static native void nativeDisconnect(long nativeInstance);

    private static native void nativeSetOnConnectionStatusChanged(long nativeInstance, ConnectionStatusListener listener);

    private static native void nativeSetFrameDataReadListener(long nativeInstance, ChannelListener listener);

    private static native void nativeSetConfigurationReadListener(long nativeInstance, ChannelListener listener);

    private static native void nativeSendConfigData(long nativeInstance, byte[] dataPtr);

    private static native void nativeSetFileIOReadListener(long nativeInstance, ChannelListener listener);

    private static native void nativeSendFileIO(long nativeInstance, byte[] dataPtr);

    private static native void nativeStartFrame(long nativeInstance);

    private static native void nativeStopFrame(long nativeInstance);

    /**
     * Nonzero while the native connector is alive and zero after close(); every method checks this
     * before forwarding.
     */
    private long mNativeInstance;

    private CppConnector(long nativeInstance) {
        mNativeInstance = nativeInstance;
    }

    @Override
    protected void finalize() {
        // Delegates to close(), whose zero check stops the native delete from running a second
        // time when close() was already called.
        close();
    }

    @Override
    public ErrorCode connect(Identity camera) {
        // Returns the native ErrorCode unchanged; on a connector that is already closed this
        // throws instead of returning an error code.
        if (mNativeInstance != 0)
            return nativeConnect(mNativeInstance, camera);
        throw new NullPointerException("Native instance pointer is null when connecting");
    }

    @Override
    public void disconnect() {
        if (mNativeInstance != 0)
            nativeDisconnect(mNativeInstance);
        else
            throw new NullPointerException("Native instance pointer is null when disconnecting");
    }

    /**
     * Hands the listener object to native code; per the Connector contract it is then called on
     * status changes during connect and disconnect.
     */
    @Override
    public void setOnConnectionStatusChanged(ConnectionStatusListener listener) {
        if (mNativeInstance != 0)
            nativeSetOnConnectionStatusChanged(mNativeInstance, listener);
        else
            throw new NullPointerException("Native instance pointer is null when calling setOnConnectionStatusChanged");
    }

    @Override
    public void setFrameDataReadListener(ChannelListener listener) {
        if (mNativeInstance != 0)
            nativeSetFrameDataReadListener(mNativeInstance, listener);
        else
            throw new NullPointerException("Native instance pointer is null when calling setFrameDataReadListener");
    }

    @Override
    public void setConfigurationReadListener(ChannelListener listener) {
        if (mNativeInstance != 0)
            nativeSetConfigurationReadListener(mNativeInstance, listener);
        else
            throw new NullPointerException("Native instance pointer is null when calling setConfigurationReadListener");
    }

    @Override
    public void sendConfigData(byte[] dataPtr) {
        if (mNativeInstance != 0)
            nativeSendConfigData(mNativeInstance, dataPtr);
        else
            throw new NullPointerException("Native instance pointer is null when calling sendConfigData");
    }

    @Override
    public void setFileIOReadListener(ChannelListener listener) {
        if (mNativeInstance != 0)
            nativeSetFileIOReadListener(mNativeInstance, listener);
        else
            throw new NullPointerException("Native instance pointer is null when calling setFileIOReadListener");
    }

    @Override
    public void sendFileIO(byte[] dataPtr) {
        if (mNativeInstance != 0)
            nativeSendFileIO(mNativeInstance, dataPtr);
        else
            throw new NullPointerException("Native instance pointer is null when calling sendFileIO");
    }

    /**
     * Per the Connector contract, frames from this call go to the listener given to
     * setFrameDataReadListener.
     */
    @Override
    public void startFrame() {
        if (mNativeInstance != 0)
            nativeStartFrame(mNativeInstance);
        else
            throw new NullPointerException("Native instance pointer is null when calling startFrame");
    }

    @Override
    public void stopFrame() {
        if (mNativeInstance != 0)
            nativeStopFrame(mNativeInstance);
        else
            throw new NullPointerException("Native instance pointer is null when calling stopFrame");
    }

    @Override
    public void close() {
        // The zero check means a second close(), or finalize() after close(), does nothing.
        if (mNativeInstance != 0) {
            nativeDelete(mNativeInstance);
            // Zeroing after the delete means later calls throw NullPointerException instead of
            // passing a released handle to native code.
            mNativeInstance = 0;
        }
    }
}
