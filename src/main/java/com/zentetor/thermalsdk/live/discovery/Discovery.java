package com.zentetor.thermalsdk.live.discovery;

import com.zentetor.thermalsdk.live.CommunicationInterface;

/**
 * Camera Discovery Interface
 * <p>
 *     scan(DiscoveryEventListener, CommunicationInterface...) is used to discover Cameras
 *     stop() is used to stop the discovery once it's started
 *     isDiscovering() is used to check if the discovery is active or not
 *
 * <p>
 *     Starting a scan() without specifying an interface is not possible.
 */
interface Discovery
{
    /**
     * Check if any interface is being scanned.
     *
     * @return true if any discovery interface is active, false otherwise
     * @throws NullPointerException if the native instance pointer is null
     */
    boolean isDiscovering();

    /**
     * Check if a specific interface is being scanned.
     *
     * @return true if a specified discovery interface is active, false otherwise
     * @throws NullPointerException if the native instance pointer is null
     * @param commInterface communication interface to check
     */
    boolean isDiscovering(CommunicationInterface commInterface);

    /**
     * Start scanning for cameras on the specified communication interfaces.
     * <p>
     *     Refer to "DiscoveryEventListener" for multiple methods to listen for events to new cameras or errors upon failure.
     * </p>
     * @throws IllegalArgumentException if listener is null or interface is empty
     * @throws NullPointerException if the native instance pointer is null
     * @param listener Callback supplied by the caller for being notified of the scan result
     * @param forInterface Source communication interfaces that should be scanned
     **/
    void scan(DiscoveryEventListener listener, CommunicationInterface... forInterface);

    /**
     * Stop any ongoing scan on all communication interfaces.
     */
    void stop();

    /**
     * Stop scanning for cameras on the specified communication interfaces.
     * @throws NullPointerException if the native instance pointer is null
     * @param forInterface Source communication interfaces that should no longer be scanned
     */
    void stop(CommunicationInterface... forInterface);
}
