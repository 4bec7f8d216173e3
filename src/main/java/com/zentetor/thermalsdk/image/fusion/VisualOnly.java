package com.zentetor.thermalsdk.image.fusion;

import com.zentetor.thermalsdk.image.ColorMode;

/**
 * Immutable visual-only colour mode, created only from native code.
 */
public final class VisualOnly {

    public final ColorMode colorMode;

    // this is to be used only from JNI code
    @SuppressWarnings("unused")
    private VisualOnly(ColorMode colorMode) {
        this.colorMode = colorMode;
    }
}
