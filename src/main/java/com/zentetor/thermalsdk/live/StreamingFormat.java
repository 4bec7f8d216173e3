package com.zentetor.thermalsdk.live;

/**
 * <p>
 * Type of streaming data format to set up on the connection.
 * </p>
 */
public enum StreamingFormat {
    /**
     * Order matters to any code that relies on ordinal().
     */
    FLIR_FILE_FORMAT,
    ARGB
}
