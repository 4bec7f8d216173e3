package com.zentetor.thermalsdk.meterlink;

/**
 * Enum to classify type of MeterLink exceptions.
 */
public enum MeterlinkExceptionType {
    /**
     * This Android device does not support Bluetooth needed for MeterLink.
     */
    BLUETOOTH_NOT_SUPPORTED,

    /**
     * Bluetooth discovery operation is still in progress.
     */
    BLUETOOTH_DISCOVERY_IN_PROGRESS,

    /**
     * Bluetooth has been disabled.
     */
    BLUETOOTH_TURNED_OFF,

    /**
     * Failed to create the Bluetooth socket for the MeterLink device.
     */
    SOCKET_CREATION_ERROR,

    /**
     * Failed to connect to the Bluetooth socket for the MeterLink device.
     * This can happen if the device is out of proximity, or is already connected to another device.
     */
    SOCKET_CONNECTION_ERROR,

    /**
     * Failed to read from the Bluetooth socket that is connected to the MeterLink device.
     */
    SOCKET_READ_ERROR,

    /**
     * Invalid MeterLink data type was encountered in the MeterLink-formatted packet.
     */
    PARSE_ERROR_INVALID_TYPE,

    /**
     * MeterLink-formatted packet was parsed by a native function call, without initializing
     * that native state for this device.
     */
    PARSE_ERROR_UNINITIALIZED_DEVICE,

    /**
     * Invalid parameters specified for a parse function call that takes a MeterLink-formatted packet.
     */
    PARSE_ERROR_BAD_PARAMETER,

    /**
     * MeterLink-formatted JPEG packet is invalid/corrupted, and therefore cannot be decoded.
     */
    PARSE_ERROR_BAD_JPEG,

    /**
     * Unknown error encountered while parsing a MeterLink-formatted packet.
     */
    PARSE_ERROR_UNKNOWN_ERROR,

    /**
     * Bluetooth-internal error was encountered on the remote MeterLink device.
     */
    BLUETOOTH_INTERNAL_ERROR,

    /**
     * BLE GATT operation failed while connected to the remote MeterLink device.
     */
    BLE_SERVICE_ERROR,
}
