/*
 * Package-private enum of delta kinds, with UNKNOWN alongside analysis, image and isotherm values.
 */
package com.zentetor.thermalsdk.image.measurements;

enum DeltaType {
    UNKNOWN,
    ANALYSIS,
    IMAGE,
    ISOTHERM
}
