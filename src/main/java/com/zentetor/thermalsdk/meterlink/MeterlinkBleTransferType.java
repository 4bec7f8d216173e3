package com.zentetor.thermalsdk.meterlink;

/**
 * Enum to classify a MeterLink BLE packet as being either a sensor table packet or an image data packet or
 * a Device Info packet
 */
public enum MeterlinkBleTransferType {
    /**
     * MeterLink BLE packet containing Device Info data
     */
    DEVICE_INFO,

    /**
     * MeterLink BLE packet containing Sensor Table data.
     */
    READING,

    /**
     * MeterLink BLE packet containing Log data
     */
    LOG,

    /**
     * MeterLink BLE packet containing Image data.
     */
    IMAGE,

    /**
     * Unknown MeterLink BLE packet, must not be processed.
     */
    UNKNOWN;

    /**************************************************************************************************
     * The section below contains the mapping between packet types (READING, IMAGE) and the value of
     * SERVICE BYTE present in the packet header.
     *
     * The 2nd byte in a MeterLink packet acts as service byte, which indicates the type of packet.
     * Based on the service byte value, the received packet goes through a different parsing logic.
     * The first byte is always set to 0xFF
     **************************************************************************************************/
    private static final byte FIRST_BYTE = (byte)0xFF;
    /**
     * Service byte values in the second byte of a packet.
     */
    private static final byte IMAGE_BYTE = (byte)0xF9;
    private static final byte LOG_BYTE = (byte)0xFA;
    private static final byte TIMED_LOG_BYTE = (byte)0xFB;
    private static final byte READING_BYTE = (byte)0xFC;
    private static final byte DEVICE_INFO_BYTE = (byte)0xFD;

    public static MeterlinkBleTransferType getTransferType(final byte[] packet) {

        // A packet needs at least two bytes and must start with 0xFF; otherwise it is UNKNOWN.
        if (packet == null || packet.length <= 1 || packet[0] != FIRST_BYTE) {
            return UNKNOWN;
        }

        // Second byte is the service byte that tells the packet type
        switch (packet[1]) {
        case IMAGE_BYTE:
            return IMAGE;
        case LOG_BYTE:
        // Plain logs and timed logs are both treated as LOG.
        case TIMED_LOG_BYTE:
            return LOG;
        case READING_BYTE:
            return READING;
        case DEVICE_INFO_BYTE:
            return DEVICE_INFO;
        default:
            return UNKNOWN;
        }
    }
}
