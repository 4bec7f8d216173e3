package com.zentetor.thermalsdk.meterlink.model;

/**
 * An enumeration holding additional information about the measurement.
 */
public enum SensorAuxInfo {
    /**
     * Passed to native code by ordinal in Channel.getFormatted, so the declaration order must stay
     * stable.
     */
    INVALID, // Auxiliary information does not apply to this measurement.
    DC,      // The reading is a direct current (DC) value.
    AC,      // The reading is an alternating current (AC) value.
    INTERNAL,   // The reading is an internal (within the meter firmware) sensor.
    EXTERNAL,   // The reading is an external (outside the meter firmware) sensor.
    MIN_DEPR,   // The reading represents minimum.
    MAX_DEPR,   // The reading represents maximum.
    DEW,        // The reading is a Dew-point.
    AIR,        // The reading is the air temperature.
    IR,         // The reading is an IR temperature.
    K,          // The reading is a thermocouple reading.
    COND,       // The reading is reflowing Wet for moisture.
    DB,         // The reading is dB.
    WB,         // The reading is amplitude weighted A.
    WME,        // The reading is amplitude weighted C.
    AC_DC,      /*!< The reading is AC+DC, providing the root mean square or true rms value.
                         Average responding meters record the average measured value rectified,
                         and scaled by factor of 1.11. */
    VFD,        // The reading has been modulated by a variable frequency drive.
    THD,        // The reading is total harmonic distortion.
    PF,         // The reading is power factor.
    LAST,
}
