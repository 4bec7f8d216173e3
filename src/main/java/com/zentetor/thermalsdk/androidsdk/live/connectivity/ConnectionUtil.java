package com.zentetor.thermalsdk.androidsdk.live.connectivity;

import com.zentetor.thermalsdk.log.ThermalLog;

/**
 * Hex conversions for the USB protocol's commands and logs.
 */
final class ConnectionUtil {
    private ConnectionUtil() {
    }

    static String bytesToHex(byte[] data) {
        return ThermalLog.bytesToHex(data);
    }

    /** "CC01" -> {0xCC, 0x01}; the text has two hex digits a byte. */
    static byte[] hex2Byte(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
