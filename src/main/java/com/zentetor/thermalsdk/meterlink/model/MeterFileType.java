package com.zentetor.thermalsdk.meterlink.model;

/**
 * The type of file stored in the meter.
 */
public enum MeterFileType {
    /**
     * Order may map to native ordinals, so keep new constants at the end.
     */
    LOG,
    JPEG,
}
