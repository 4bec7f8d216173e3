package com.zentetor.thermalsdk.live.connectivity;

/**
 * Simple listener that is called with the raw data
 * in the onDataReceived interface function
 *
 * @see Connector
 */
@SuppressWarnings("unused") // called from native code
public interface ChannelListener {
    /**
     * Native code calls this with each block of raw bytes it receives.
     */
    void onDataReceived(byte[] dataPtr);
}
