package com.zentetor.thermalsdk.live.discovery;

/**
 * Scan for Cameras using a CommunicationInterface.
 * <p>
 *     To search for Cameras simply call "scan" with a reference to the "DiscoveryEventListener" callback.
 * </p>
 *
 */
public interface CameraScanner extends AutoCloseable {
    /**
     * Start scanning for cameras.
     * <p>
     *     Refer to "DiscoveryEventListener" for multiple methods to listen for events to new cameras or errors upon failure.
     * </p>
     * @throws NullPointerException if the native instance pointer is null
     * @param listener Callback supplied by the caller for being notified of the scan result
     **/
    void scan(DiscoveryEventListener listener);

    /**
     * Stop any ongoing scan.
     */
    void stop();

    /**
     * Poll for a new camera.
     */
    void poll();

}
