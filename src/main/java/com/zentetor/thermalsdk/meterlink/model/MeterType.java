package com.zentetor.thermalsdk.meterlink.model;

/**
 * An enumeration of the supported meter types
 */
public enum MeterType {
    /**
     * Constant order likely maps to native ordinals; add new types before LAST rather than
     * reordering existing ones.
     */
    OTHER,     //!< OTHER
    DMM,       //!< Digital multimeter
    CLAMP,     //!< Clamp meter
    TEMPERATURE_METER,
    RH_METER,
    ANEMOMETER,
    MANOMETER,
    MOISTURE,
    GAS_SENSOR,
    WATER_QUALITY,
    VIBRATION_METER,
    SOUND_METER,
    WEIGHT_SCALE,
    SPEED,
    TACHOMETER,
    PRESSURE_METER,
    LAST,

    INVALID;
}
