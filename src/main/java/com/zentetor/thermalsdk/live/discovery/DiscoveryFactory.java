package com.zentetor.thermalsdk.live.discovery;

import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.log.ThermalLog;

import java.util.Arrays;

/**
 * Responsibility - Discovers Cameras
 * <p>
 * - Provides the SDK with a Camera that can be used to communicate with.
 */
public final class DiscoveryFactory implements Discovery
{
    /**
     * Each construction creates its own native object; the object is freed only in finalize().
     */
    private long mNativeInstance = DiscoveryFactory.nativeCreate();

    private static native long nativeCreate();

    /**
     * Error message for scan if listener is null
     */
    public static final String START_SCAN_NULL_LISTENER_ERROR_MSG = "Not allowed to start a scan without a listener";

    /**
     * Error message for scan if the list of scan source is null or empty
     */
    public static final String START_SCAN_NULL_IF_ERROR_MSG = "Not allowed to start a scan without at least one interface to scan on";

    /**
     * Tag for logging
     */
    public static final String TAG = DiscoveryFactory.class.getSimpleName();

    /**
     * Lazily created singleton; getInstance() is not synchronized, so concurrent first calls may
     * each construct an instance and native object.
     */
    private static DiscoveryFactory mInstance;

    /**
     * Get object instance.
     *
     * @return The instance
     */
    public static DiscoveryFactory getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new DiscoveryFactory();
        }
        return mInstance;
    }

    @Override
    public boolean isDiscovering(CommunicationInterface forInterface)
    {
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling isDiscovering");
        }
        return nativeIsScanning(this.mNativeInstance, forInterface);
    }

    private static native boolean nativeIsScanning(long nativeInstance, CommunicationInterface communicationInterface);

    protected void finalize()
    {
        if (this.mNativeInstance != 0) {
            nativeDelete(this.mNativeInstance);
            this.mNativeInstance = 0;
        }
    }

    private static native void nativeDelete(long nativeInstance);

    /**
     * Start scanning for cameras on the specified communication interfaces.
     * <p>
     * Refer to "DiscoveryEventListener" for multiple methods to listen for events to new cameras or errors upon failure.
     * </p>
     *
     * @param listener     Callback supplied by the caller for being notified of the scan result
     * @param forInterface Source communication interfaces that should be scanned
     * @throws IllegalArgumentException if listener is null or interface is empty
     * @throws NullPointerException if the native instance pointer is null
     */
    public void scan(DiscoveryEventListener listener, CommunicationInterface... forInterface) {
        // Argument checks run before the handle check, so a bad argument yields
        // IllegalArgumentException even when the handle is 0.
        if (listener == null)
        {
            throw new IllegalArgumentException(START_SCAN_NULL_LISTENER_ERROR_MSG);
        }
        // A varargs call with no interfaces arrives as an empty array, not null; both are
        // rejected.
        if (forInterface == null || forInterface.length <= 0)
        {
            throw new IllegalArgumentException(START_SCAN_NULL_IF_ERROR_MSG);
        }
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling scan");
        }

        ThermalLog.d(TAG, "Scan on interfaces: " + Arrays.toString(forInterface));
        DiscoveryFactory.nativeScan(this.mNativeInstance, listener, forInterface);
    }

    private static native void nativeScan(long nativeInstance, DiscoveryEventListener listener, CommunicationInterface[] forInterface);

    /**
     * The varargs array is passed unchecked, so an empty or null array goes to native code as
     * given; stop() with no arguments binds to the no-arg overload below instead.
     */
    @Override
    public void stop(CommunicationInterface... forInterface) {
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling stop");
        }
        nativeStop(this.mNativeInstance, forInterface);
    }

    private static native void nativeStop(long nativeInstance, CommunicationInterface[] forInterface);

    @Override
    public boolean isDiscovering()
    {
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling isDiscovering");
        }
        return nativeIsScanningAnyInterface(this.mNativeInstance);
    }

    private static native boolean nativeIsScanningAnyInterface(long nativeInstance);

    @Override
    public void stop()
    {
        if (this.mNativeInstance == 0) {
            throw new NullPointerException("Native instance pointer is null when calling stop");
        }
        nativeStopAll(this.mNativeInstance);
    }

    private static native void nativeStopAll(long nativeInstance);
}
