package com.zentetor.thermalsdk.live.connectivity;

import com.zentetor.thermalsdk.ErrorCode;

/**
 * @see Connector
 */
public interface ConnectionStatusListener {
    /**
     * Called on connection status change with the new
     * {@link ConnectionStatus} value.
     * @param status The new connection status
     * @param errorCode The error code accompanying the status change
     */
    void onConnectionStatusChanged(ConnectionStatus status, ErrorCode errorCode);
}
