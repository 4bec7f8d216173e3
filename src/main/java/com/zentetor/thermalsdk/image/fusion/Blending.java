package com.zentetor.thermalsdk.image.fusion;

import com.zentetor.thermalsdk.image.ColorMode;

/**
 * Immutable blending settings; instances come only from native code through the private
 * constructor.
 */
public final class Blending {

    public final ColorMode colorMode;
    public final double level;

    // this is to be used only from JNI code
    @SuppressWarnings("unused")
    private Blending(ColorMode colorMode, double level) {
        this.colorMode = colorMode;
        this.level = level;
    }
}
