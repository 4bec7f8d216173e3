/*
 * Process-wide factory that holds one native registry handle and maps communication interfaces to
 * scanner creators. register hands a creator for an interface to native code, and create asks
 * native code for a CameraScanner for that interface.
 */
package com.zentetor.thermalsdk.live.discovery;

import com.zentetor.thermalsdk.live.CommunicationInterface;

/**
 * Responsibility - Discovers Cameras
 * <p>
 * - Provides the SDK with a Camera that can be used to communicate with.
 */
public final class ScannerFactory {

    /**
     * Fetched once, when the singleton is built, and never changed afterwards.
     */
    private final long mNativeInstance = ScannerFactory.getNativeInstance();

    private static native long getNativeInstance();

    private static ScannerFactory mInstance;

    /**
     * Get object instance.
     *
     * @return The instance
     */
    public synchronized static ScannerFactory getInstance() {
        // Because getInstance is synchronized, concurrent first calls still create a single
        // instance.
        if (mInstance == null) {
            mInstance = new ScannerFactory();
        }
        return mInstance;
    }

    /**
     * Private, so code outside the class must go through getInstance.
     */
    private ScannerFactory() {
    }

    public interface ScannerCreator { CameraScanner create(); }

    public void register(CommunicationInterface communicationInterface, ScannerCreator creatorfunction) {
        ScannerFactory.registerNative(this.mNativeInstance, communicationInterface, creatorfunction);
    }

    private static native void registerNative(long nativeInstance, CommunicationInterface communicationInterface, ScannerCreator creatorfunction);

    public CameraScanner create(CommunicationInterface communicationInterface) {
        return ScannerFactory.createNative(this.mNativeInstance, communicationInterface);
    }

    private static native CameraScanner createNative(long nativeInstance, CommunicationInterface communicationInterface);
}
