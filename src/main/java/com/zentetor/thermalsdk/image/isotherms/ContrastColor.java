/*
 * Package-private enum of isotherm contrast colours, used by Isotherm's contrast colour accessors.
 */
package com.zentetor.thermalsdk.image.isotherms;

enum ContrastColor {
    RED,
    BLUE,
    GREEN,
    YELLOW,
    CYAN,
    MAGENTA,
    GREY,
    PALETTE1,
    PALETTE2,
    YCBCR
}
