package com.zentetor.thermalsdk.meterlink;

/**
 * Interface to get notified of Bluetooth Discovery events.
 */
public interface OnMeterlinkDiscoveryEventListener {

    /**
     * Get notified when the Bluetooth discovery operation has been started (and is in progress).
     */
    void onMeterlinkDiscoveryStarted();

    /**
     * Get notified when a remote MeterLink-enabled device has been discovered.
     *
     * @param device New MeterLink device that has been discovered.
     */
    void onMeterlinkDeviceFound(AbstractMeterlinkDevice device);

    /**
     * Get notified when the Bluetooth discovery operation has finished.
     */
    void onMeterlinkDiscoveryFinished();

    /**
     * Get notified when the Bluetooth discovery operation has encountered an error.
     *
     * @param exception The MeterlinkException describing the error.
     */
    void onMeterlinkDiscoveryError(MeterlinkException exception);
}
