package com.zentetor.thermalsdk.live.connectivity;

/**
 * Listeners get each change with an ErrorCode, so a DISCONNECTED value may report a failure.
 */
public enum ConnectionStatus {
    /**
     * The {@link Connector} is not connected
     */
    DISCONNECTED,
    /**
     * The {@link Connector} has requested a disconnection from the camera
     */
    DISCONNECTING,
    /**
     * The {@link Connector} is connecting to the camera
     */
    CONNECTING,
    /**
     * The {@link Connector} has successfully connected to the camera
     */
    CONNECTED
}
