package com.selvovel.glass3.core.lcd.client;

/**
 * The lcd frame callback
 */
public interface ICaptureDisplayFrameCallback {
    /**
     * When a new frame data is available.
     *
     * @param buffer The frame data.
     * @param offset The buffer's offset, always 0.
     * @param size The actual data size, width * height * 4 bytes.
     */
    void onFrameAvailable(byte[] buffer, int offset, int size);
}
