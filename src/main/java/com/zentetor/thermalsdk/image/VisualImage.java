package com.zentetor.thermalsdk.image;

/**
 * Image captured with visual camera.
 *
 */
final class VisualImage extends ImageBase {
    /** The Constant TAG used for e.g. logging. */
    private static final String TAG = "VisualImage";

    /**
     * Links between visual camera and thermal camera.
     *
     * @see AlignmentData
     */
    private AlignmentData mAlignmentData;

    /**
     * The bitmap representing the image.
     *
     * @see Bitmap
     */
    private Bitmap mImage;

    /**
     * Gets the links between visual camera and thermal camera.
     *
     * @return the alignment data
     */
    AlignmentData getAlignmentData() {
        // This returns whatever setAlignmentData stored, or null before that.
        return mAlignmentData;
    }

    @Override
    public JavaImageBuffer getImage() {
        // mImage is never assigned in this class, so this throws NullPointerException unless it is
        // set elsewhere first.
        return mImage.getBuffer();
    }

    /**
     * Sets the alignment data.
     *
     * @param alignmentData
     *        the alignment data
     */
    void setAlignmentData(final AlignmentData alignmentData) {
        this.mAlignmentData = alignmentData;
    }
}
