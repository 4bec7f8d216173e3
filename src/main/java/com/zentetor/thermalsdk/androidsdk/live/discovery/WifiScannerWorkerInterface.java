package com.zentetor.thermalsdk.androidsdk.live.discovery;

/**
 * Internal interface to allow interaction with the wifi scanner workers
 */
interface WifiScannerWorkerInterface {

    /**
     * Start discover network devices.
     */
    void discoverDevices();

    /**
     * No-op on network discovery.
     */
    void poll();

    /**
     * Stop network discovery.
     */
    void stopDiscovery();
}
