/*
 * Public enum of the seven fusion modes exchanged through setFusionMode and getCurrentFusionMode.
 */
package com.zentetor.thermalsdk.image.fusion;

public enum FusionMode {
    THERMAL_ONLY,
    VISUAL_ONLY,
    BLENDING,
    MSX,
    THERMAL_FUSION,
    PICTURE_IN_PICTURE,
    COLOR_NIGHT_VISION
}
