package com.zentetor.thermalsdk.image;

/**
 * Color mode for the scene of the Thermal Image
 */
public enum ColorMode {

    /**
     * Colored image of the scene.
     */
    COLOR,

    /**
     * Black and white image of the scene.
     */
    BLACK_AND_WHITE

}
