/*
 * Immutable picture-in-picture settings: area, colour mode and blending level. Its only
 * constructor is private, so other Java classes cannot create one; Fusion.getPictureInPicture
 * returns it.
 */
package com.zentetor.thermalsdk.image.fusion;

import com.zentetor.thermalsdk.image.ColorMode;
import com.zentetor.thermalsdk.image.Rectangle;

public final class PictureInPicture {
    /**
     * final fixes only the reference; the Rectangle is stored as passed, so its own state is
     * whatever that object allows.
     */
    public final Rectangle area;
    public final ColorMode colorMode;
    public final double blending;

    // this is to be used only from JNI code
    @SuppressWarnings("unused")
    private PictureInPicture(Rectangle area, ColorMode colorMode, double blending) {
        this.area = area;
        this.colorMode = colorMode;
        this.blending = blending;
    }
}
