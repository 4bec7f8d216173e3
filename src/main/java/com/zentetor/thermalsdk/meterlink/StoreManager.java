package com.zentetor.thermalsdk.meterlink;

/**
 * Interface to allow abstraction of Shared Preferences to be used for storing certain information
 * that a MeterLink device may want to store on the Android device.
 */
public interface StoreManager {

    /**
     * Store a name of a MeterLink device, that shall be associated with its MAC address.
     *
     * @param deviceAddress The MAC address of a MeterLink device, to which the device name shall be associated.
     * @param deviceName    The custom name of a MeterLink device, that shall be stored for this device for retrieval across sessions.
     */
    void storeCustomDeviceName(String deviceAddress, String deviceName);

    /**
     * Retrieve the name of a MeterLink device, as associated with its MAC address in a store previously.
     *
     * @param deviceAddress The MAC address of a MeterLink device, to which the device name will be associated.
     */
    String getCustomDeviceName(String deviceAddress);
}
