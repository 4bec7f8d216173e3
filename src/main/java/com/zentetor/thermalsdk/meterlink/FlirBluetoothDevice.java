package com.zentetor.thermalsdk.meterlink;

/**
 * Interface representing a Bluetooth Device.
 * This is a wrapper, where the Bluetooth Device can be of any type.
 * The type of the Bluetooth Device is implementation dependant, and is hidden behind the generic variable T.
 *
 * @param <T> T represents the type of the Bluetooth Device
 */
public interface FlirBluetoothDevice<T> {

    /**
     * Retrieves the Bluetooth Device being represented
     */
    T getDevice();

    /**
     * Retrieves the String representation of the Bluetooth Address of this Bluetooth Device
     */
    String getAddress();

    /**
     * Retrieves the String representation of the Bluetooth Name of this Bluetooth Device
     */
    String getName();

    /**
     * Retrieves the device class belonging to this class of Bluetooth
     *
     * @return device class
     */
    int getDeviceClass();

    /**
     * Retrieves the major device class belonging to this class of Bluetooth
     *
     * @return major device class
     */
    int getMajorDeviceClass();
}
