/*
 * Adapts a native listener to the DiscoveryEventListener interface. Each of the four callbacks
 * passes its arguments unchanged, together with the stored native handle, to a matching static
 * native method. The handle is freed only from finalize, which then sets it to zero.
 */
package com.zentetor.thermalsdk.live.discovery;

import com.zentetor.thermalsdk.ErrorCode;
import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;

final class CppDiscoveryEventListener implements DiscoveryEventListener {
    /**
     * The constructor is private and not called anywhere in the class, so instances come only
     * through native or reflective access.
     */
    private CppDiscoveryEventListener(long nativeInstance) {
        this.mNativeInstance = nativeInstance;
    }


    private long mNativeInstance;

    protected void finalize()
    {
        // The zero check keeps the same native object from being deleted twice.
        if (this.mNativeInstance != 0) {
            nativeDelete(this.mNativeInstance);
            this.mNativeInstance = 0;
        }
    }

    private static native void nativeDelete(long nativeInstance);

    public void onCameraFound(Identity cameraIdentity)
    {
        CppDiscoveryEventListener.nativeOnCameraFound(mNativeInstance, cameraIdentity);
    }

    private static native void nativeOnCameraFound(long nativeInstance, Identity cameraIdentity);

    public void onCameraLost(Identity cameraIdentity)
    {
        CppDiscoveryEventListener.nativeOnCameraLost(mNativeInstance, cameraIdentity);
    }

    private static native void nativeOnCameraLost(long nativeInstance, Identity cameraIdentity);

    public void onDiscoveryError(CommunicationInterface anInterface, ErrorCode errorCode)
    {
        CppDiscoveryEventListener.nativeOnDiscoveryError(mNativeInstance, anInterface, errorCode);
    }

    private static native void nativeOnDiscoveryError(long nativeInstance, CommunicationInterface anInterface, ErrorCode errorCode);

    public void onDiscoveryFinished(CommunicationInterface communicationInterface)
    {
        CppDiscoveryEventListener.nativeOnDiscoveryFinished(mNativeInstance, communicationInterface);
    }

    private static native void nativeOnDiscoveryFinished(long nativeInstance, CommunicationInterface communicationInterface);

}
