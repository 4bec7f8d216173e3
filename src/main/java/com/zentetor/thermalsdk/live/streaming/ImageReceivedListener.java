package com.zentetor.thermalsdk.live.streaming;

/**
 * Receive byte[] of image data when image received.
 */
public interface ImageReceivedListener {
    /**
     * Called with the raw bytes of each received image.
     */
    void onImageReceived(byte[] imageBuffer);
}
