package com.zentetor.thermalsdk.live.connectivity;

import com.zentetor.thermalsdk.ErrorCode;
import com.zentetor.thermalsdk.live.Identity;

/**
 * Connector abstraction to the camera.
 * This is what your code will use to communicate with the camera.
 */
public interface Connector extends AutoCloseable {

    /**
     * Connect to the camera via {@code Identity}
     * The {@link ConnectionStatusListener} will be
     * called during connection/disconnection.
     *
     * @param camera the identity to connect with.
     * @return ErrorCode to indicate success or failure.
     * @see Identity
     */
    ErrorCode connect(Identity camera);

    /**
     * Disconnect from the camera
     */
    void disconnect();

    /**
     * Connection status listener that will be called with
     * the current connection status.
     *
     * @param listener the connection status listener
     * @see ConnectionStatusListener
     */
    void setOnConnectionStatusChanged(ConnectionStatusListener listener);

    /**
     * {@link ChannelListener} used to get the frame data after starting a frame with the
     * {@link #startFrame()} call
     *
     * @param listener the listener for receiving a raw frame
     * @see ChannelListener
     */
    void setFrameDataReadListener(ChannelListener listener);

    /**
     * Read listener that will be called when something is read from the internal protocol
     * of communication
     *
     * @param listener the configuration read listener
     */
    void setConfigurationReadListener(ChannelListener listener);

    /**
     * Send reserved data directly to the underlying protocol
     *
     * @param data raw byte data
     */
    void sendConfigData(byte[] data);

    /**
     * {@link ChannelListener} used to get the raw fileIO data after the
     * {@link #connect(Identity)} call
     *
     * @param listener the listener for receiving raw fileIO data
     */
    void setFileIOReadListener(ChannelListener listener);

    /**
     * Send file IO directly to the underlying services
     *
     * @param data raw fileIO data
     */
    void sendFileIO(byte[] data);

    /**
     * Start raw frame gathering and calls the frameDataReadListener with the new frame
     */
    void startFrame();

    /**
     * Stop raw frame gathering
     */
    void stopFrame();

}
