package com.zentetor.thermalsdk.live.streaming;

/**
 * Get notified when there is a new path of thermal data ready to be processed.
 */
@SuppressWarnings({"unused"})
public interface ThermalImageStreamListener {
    // Carries no data; the listener must fetch the new thermal data itself.
    void onImageReceived();
}
