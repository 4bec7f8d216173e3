/*
 * Package-private enum of isotherm appearances, exchanged through Isotherm's appearance accessors.
 */
package com.zentetor.thermalsdk.image.isotherms;

enum Appearance {
    SOLID,

    CONTRAST,

    PALETTE,

    LINKED,

    FOLLOW_Y
}
