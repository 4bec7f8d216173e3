package com.zentetor.thermalsdk.image;

/**
 * Possible units for temperature.
 *
 *
 */
public enum TemperatureUnit {
    /** The celsius unit. */
    CELSIUS,

    /** The fahrenheit unit. */
    FAHRENHEIT,

    /** The kelvin unit. */
    KELVIN,

    /** The signal unit. */
    SIGNAL
}
