package com.zentetor.thermalsdk.image;

/**
 * Used to tell how the data is encoded.
 *
 * @see VoiceAnnotation
 */
enum VoiceAnnotationFormat {
    /** No voice annotation existing. */
    NONE,
    /** The MP3 format. */
    MP3,
    /** The WAV format. */
    WAV
}
