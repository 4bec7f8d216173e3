package com.zentetor.thermalsdk.live;

/**
 * Camera types supported by the Software Development Kit (SDK).
 */
public enum CameraType {

    /**
     * Generic camera type.
     */
    GENERIC,

    /**
     * FLIR ONE camera type.
     */
    FLIR_ONE

}
