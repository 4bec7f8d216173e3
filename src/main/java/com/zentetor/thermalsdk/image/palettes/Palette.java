package com.zentetor.thermalsdk.image.palettes;

/**
 * A colour palette of a thermal image. Palettes are made by the SDK's native library
 * (PaletteManager.getDefaultPalettes, ThermalImage.getPalette) and handed back to it.
 */
public final class Palette {
    private Palette() {
    }
}
