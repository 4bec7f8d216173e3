package com.zentetor.thermalsdk.live.importing;

/**
 * Callback to supply of read data.
 *
 * @param <T> type of received data.
 */
public interface OnReceived<T> {
    /**
     * @param data Received data.
     */
    void onReceived(T data);
}
