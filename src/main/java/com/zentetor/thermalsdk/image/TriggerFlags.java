package com.zentetor.thermalsdk.image;

/**
 * Flags used to trigger images.
 *
 */
enum TriggerFlags {
    /** Valid. */
    VALID,

    /** Trigger event. */
    TRIGGERED,

    /** Slope setting. */
    SLOPE,

    /** Kind of trigger. */
    TYPE,

    /** Serial port. */
    SER_PORT,

    /** Start trigger. */
    START,

    /** Stop trigger. */
    STOP
}
