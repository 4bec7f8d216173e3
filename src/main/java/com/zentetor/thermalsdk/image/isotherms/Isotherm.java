/*
 * Abstract base for the IsothermAbove, IsothermBelow and IsothermInterval classes, with
 * package-private accessors for appearance and contrast colour.
 */
package com.zentetor.thermalsdk.image.isotherms;

abstract class Isotherm {

    Appearance getAppearance() {
        return null;
    }

    ContrastColor getContrastColor() {
        return null;
    }

    void setAppearance(Appearance appearance) {

    }

    void setContrastColor(ContrastColor contrastColor) {

    }
}
