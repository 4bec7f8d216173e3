package com.zentetor.thermalsdk.image;

import java.io.InputStream;

/**
 * Embedded sound.
 * <p>
 * Audio recorded together with a thermal image.
 *
 */
class VoiceAnnotation {
    /**
     * Raw sound data encoded according to the format.
     */
    private byte[] mData;

    /**
     * The format that <code>VoiceAnnotation.mData</code> is encoded in.
     *
     * @see VoiceAnnotationFormat
     */
    private VoiceAnnotationFormat mSoundFormat;

    /**
     * @see InputStream
     */
    private InputStream mStream;

    /**
     * Instantiates a new voice annotation.
     */
    public VoiceAnnotation() {}

    /**
     * Instantiates a new voice annotation.
     *
     * @param data
     *        raw sound data as byte array
     * @param mSoundFormat
     *        used encoding
     *
     * @see #mData
     * @see #mSoundFormat
     */
    public VoiceAnnotation(final byte[] data, final VoiceAnnotationFormat mSoundFormat) {
        // The array is stored without copying, so the caller and getData share it.
        this.mData = data;
        this.mSoundFormat = mSoundFormat;
    }

    /**
     * Gets the raw data for this voice annotation.
     * <p>
     * Encoded according to the format returned by {@link #getSoundFormat()}
     *
     * @return raw data encoded according to the format
     *
     * @see #mData
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Gets the format of the raw data accessed by {@link #getData()}.
     *
     * @return the format of this voice annotation
     *
     * @see VoiceAnnotationFormat
     * @see #getData()
     */
    public VoiceAnnotationFormat getSoundFormat() {
        return mSoundFormat;
    }

    /**
     * Stream access.
     *
     * @return the stream, or <code>null</code> if none was set
     *
     * @see InputStream
     */
    public InputStream getStream() {
        // Neither constructor assigns mStream, so this returns null for both.
        return mStream;
    }
}
