package com.zentetor.thermalsdk.meterlink.model;

/**
 * An enumeration holding information about the acquisition type.
 * Once acquired, the temperature is stored in the MeterLink record of the measurement as a real
 * number but the temperature may be presented on the display, stored into internal memory, or
 * transmitted via MeterLink differently from the raw temperature acquired from the sensor.
 */
public enum SensorMeasureInfo {
    /**
     * Passed to native code by ordinal in Channel.getFormatted; do not reorder these constants.
     */
    INVALID,      // Measurement does not apply to this measurement.
    MIN,          // The reading is the minimum value recorded.
    MAX,          // The reading is the maximum value recorded.
    PEAK_MIN,     // The reading is the peak minimum value recorded.
    PEAK_MAX,     // The reading is the peak maximum value recorded.
    PEAK_TO_PEAK, // The reading is the peak to peak value recorded.
    MEAN,         // The reading is the mean value recorded.
    RMS,          // The reading is the RMS value recorded.
    MEDIAN,       // The reading is the median value recorded.
    ALARM,        // The reading was recorded due to low or high alarm.
    HOLD,         // The reading is due to the user pressing hold button on the device.
    ERROR,        // The reading has an error code presented.
    LAST,

}
