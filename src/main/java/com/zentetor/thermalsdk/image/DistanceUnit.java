package com.zentetor.thermalsdk.image;

/**
 * Enum for the distance unit (either meters or feet) used for distance related operations.
 */
public enum DistanceUnit {

    /**
     * Meter
     */
    METER,
    /**
     * Feet
     */
    FEET

}
