package com.zentetor.thermalsdk.image;

/**
 * A color bar showing colors relative to their temperature. Use it to adjust the rendering of the image.
 * <p>
 * The range is adjusted with:
 * <ul>
 * <li>{@link #getRangeMin()}
 * <li>{@link #getRangeMax()}
 * <li>{@link #isAutoAdjustEnabled()}
 * </ul>
 * Color above and below range is adjusted with;
 * <ul>
 * <li>{@link #setUseBelowAndAboveSpanColors(boolean)}
 * <li>{@link #setUseUnderflowAndOverflowColors(boolean)}
 * </ul>
 * <p>
 * The visual appearance of the scale is given by:
 * <ul>
 * <li>{@link #getImage()}
 * </ul>
 *
 */
public final class Scale {
    /**
     * Auto Adjustment of parameters.
     */
    private native double[] getAutoAdjustNative();

    /**
     * Get the image of the scale.
     *
     * @return the scale image
     */
    private native JavaImageBuffer getScaleImageNative();

    /**
     * Sets whether colors below and above the span are used.
     *
     * @param show
     *        true if colors below and above the span should be shown
     */
    private native void setUseBelowAndAboveSpanColorsNative(boolean show);

    /**
     * Sets whether underflow and overflow colors are used.
     *
     * @param show
     *        true if underflow and overflow colors should be shown
     */
    private native void setUseUnderflowAndOverflowColorsNative(boolean show);

    /**
     * Auto control the scale, i.e. if the range should be adjusted by the image.
     *
     * @param enableAutoAdjustment
     *        Enable auto adjust
     */
    public native void enableAutoAdjust(boolean enableAutoAdjustment);

    /**
     * Returns control of the auto gain in the camera.
     *
     * @return always null
     */
    AutoGainControl getAutoGainControl() {
        // This returns null regardless of state.
        return null;
    }

    /**
     * Center of range.
     *
     * @return always 0
     */
    double getLevel() {
        // This always returns 0, independent of the native range.
        return 0;
    }

    /**
     * Max value of the range.
     *
     * @return range max
     *
     * @see ThermalValue
     */
    public native double getRangeMax();

    /**
     * Min value of the range.
     *
     * @return range min
     *
     * @see ThermalValue
     */
    public native double getRangeMin();

    /**
     * Width of the range.
     *
     * @return always 0
     */
    double getSpan() {
        // This always returns 0. It is not derived from getRangeMax() minus getRangeMin().
        return 0;
    }

    /**
     * Get status of auto adjustment.
     *
     * @return <code>true</code> if auto adjustment is enabled, <code>false</code> otherwise
     */
    public native boolean isAutoAdjustEnabled();

    /**
     * Gets whether colors below and above the span are shown.
     *
     * @return <code>true</code> if they are shown, <code>false</code> otherwise
     */
    native boolean isUseBelowAndAboveSpanColors();

    /**
     * Shows if the GF Scale is used.
     *
     * @return always false
     */
    boolean isUseGfScale() {
        // This always returns false. setUseGfScale does not change it.
        return false;
    }

    /**
     * Gets whether underflow and overflow colors are shown.
     *
     * @return <code>true</code> if they are shown, <code>false</code> otherwise
     */
    native boolean isUseUnderflowAndOverflowColors();

    /**
     * Sets the auto gain control. Does nothing.
     *
     * @param autoGainControl
     *        the {@link AutoGainControl}
     */
    void setAutoGainControl(final AutoGainControl autoGainControl) {}

    /**
     * Sets the level. Does nothing.
     *
     * @param level
     *        the level of the range
     */
    void setLevel(final double level) {}

    /**
     * Sets the min value of the range, keeping the current max value.
     *
     * @param min
     *        the min value in the range.
     *
     * @see ThermalValue
     */
    public void setRangeMin(double min) {
        // The current max is read first and then both bounds are written. These are two separate
        // native calls, and a concurrent change in between is overwritten.
        setRange(min, getRangeMax());
    }

    /**
     * Sets the max value of the range, keeping the current min value.
     *
     * @param max
     *        the max value of the range.
     *
     * @see ThermalValue
     */
    public void setRangeMax(double max) {
        // The current min is read first and the pair is rewritten, mirroring setRangeMin.
        setRange(getRangeMin(), max);
    }

    /**
     * Sets the range.
     *
     * @param min
     *        the min value in the range
     * @param max
     *        the max value in the range
     */
    public native void setRange(double min, double max);

    /**
     * Sets the span. Does nothing.
     *
     * @param span
     *        the span in the scale to set.
     */
    void setSpan(final double span) {}

    /**
     * Turns the GF Scale on or off. Does nothing.
     *
     * @param useGFScale
     *        true if you want the GF Scale to be used, false if you don't.
     */
    void setUseGfScale(final boolean useGFScale) {}

    /**
     * Use below and above span colors.
     *
     * @param showBelowAndAboveValues
     *        Enable use of below and above span colors.
     */
    void setUseBelowAndAboveSpanColors(final boolean showBelowAndAboveValues) {
        // This forwards directly to native code with no Java-side state kept.
        setUseBelowAndAboveSpanColorsNative(showBelowAndAboveValues);
    }

    /**
     * Use underflow and overflow colors.
     *
     * @param useUnderflowOverflowColors
     *        Enable use of underflow and overflow pixel colors.
     */
    void setUseUnderflowAndOverflowColors(final boolean useUnderflowOverflowColors) {
        setUseUnderflowAndOverflowColorsNative(useUnderflowOverflowColors);
    }

    /**
     * Gets the image of the scale.
     *
     * @return the image provided by the scale
     */
    public JavaImageBuffer getImage() {
        return getScaleImageNative();
    }

    @Override
    public String toString() {
        // Each value is fetched from native code when the string is built.
        return "Scale [mIsAutoAdjust=" + isAutoAdjustEnabled() + ", mRangeMin=" + getRangeMin() + ", mRangeMax=" + getRangeMax() + "]";
    }

    /**
     * Instantiates a new scale.
     */
    private Scale() {}

    private ThermalImage mThermalImage;
}
