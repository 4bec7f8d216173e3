package com.zentetor.thermalsdk.image;

/**
 * Defines the state of a ThermalValue.
 *
 * @see ThermalValue
 */
public enum ThermalValueState {

    /**
     * The value is invalid.
     */
    INVALID,

    /**
     * The value is ok.
     */
    OK,

    /**
     * The temperature is higher than what is detectable.
     */
    OVERFLOW,

    /**
     * The temperature is lower than what is detectable.
     */
    UNDERFLOW,

    /**
     * The temperature is outside a certain range.
     */
    OUTSIDE,

    /**
     * The value comes with a warning.
     */
    WARNING,

    /**
     * The value is not stable.
     */
    UNSTABLE,

    /**
     * The value is a difference between two other temperatures.
     */
    DELTA
}
