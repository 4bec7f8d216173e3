package com.zentetor.thermalsdk.androidsdk.live.connectivity;

/**
 * The data channels of a USB camera: configuration, file i/o and the frame stream.
 */
enum ProtocolType {
    CONFIGURATION,
    FILE_IO,
    FRAME
}
