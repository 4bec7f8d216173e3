package com.zentetor.thermalsdk.image.palettes;

import com.zentetor.thermalsdk.image.ThermalImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The PaletteManager collects all the default color palettes
 * {@link Palette} for {@link ThermalImage}s
 *
 * <p>
 * Use the palette manager to get a list of all the default palettes
 * </p>
 *
 * <pre>
 * List<Palette> palettes = PaletteManager.getDefaultPalettes();
 * </pre>
 *
 */
public class PaletteManager {

    private static List<Palette> mDefaultPalettesList;

    /**
     *  PaletteManager constructor
     *
     */
    private PaletteManager() {
    }

    /**
     * Returns a list of all default palettes
     *
     * @return returns a list of the default pallets
     */
    public static List<Palette> getDefaultPalettes() {
        // Lazy initialization without synchronization, so concurrent first calls may each call
        // native code.
        if (mDefaultPalettesList == null) {
            // Arrays.asList gives a fixed-size view of the native array, built once and cached.
            mDefaultPalettesList = Arrays.asList(getDefaultPalettesNative());
        }
        // A copy is returned each time, so callers may change their list without changing the
        // cache.
        return new ArrayList<>(mDefaultPalettesList);
    }

    private static native Palette[] getDefaultPalettesNative();

    Palette getPalette(ThermalImage image) {
        return null;
    }

    native Palette open(String path) throws IOException;

}
