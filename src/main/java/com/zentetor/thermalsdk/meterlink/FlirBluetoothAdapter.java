package com.zentetor.thermalsdk.meterlink;

/**
 * Interface representing a Bluetooth Adapter.
 * This is a wrapper, where the Bluetooth Adapter can be of any type.
 * The type of the Bluetooth Adapter is implementation dependant, and is hidden behind the generic variable T.
 *
 * @param <T> T represents the type of the Bluetooth Adapter
 */
public interface FlirBluetoothAdapter<T> {

    /**
     * Retrieves the Bluetooth Adapter being represented
     */
    T getAdapter();

    /**
     * Sets the Bluetooth Adapter to be represented
     */
    void setAdapter(T bluetoothAdapter);

    /**
     * Retrieves whether the Bluetooth Adapter is enabled or not
     */
    boolean isEnabled();

}
