package com.zentetor.thermalsdk.meterlink;

/**
 * Interface to get notified of a received raw MeterLink packet, as its transferred from a MeterLink device.
 */
public interface MeterlinkRawPacketListener {

    /**
     * Receive a notification when a new raw packet of data has been received.
     *
     * @param packet raw MeterLink packet
     */
    void onPacketReceived(byte[] packet);
}
