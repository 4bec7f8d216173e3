package com.zentetor.thermalsdk.image;

/**
 * Zoom settings of the visual image.
 *
 */
class ZoomSettings {
    /**
     * Gets the factor.
     *
     * @return the factor
     *
     */
    public double getFactor()
    {
        // The 1.0f float literal widens exactly to 1.0. The setters do not change these values.
        return 1.0f;
    }

    /**
     * Gets the pan x.
     *
     * @return the pan x
     *
     */
    public double getPanX() {
        return 1.0f;
    }

    /**
     * Gets the pan y.
     *
     * @return the pan y
     *
     */
    public double getPanY()
    {
        return 1.0f;
    }

    /**
     * Sets the factor.
     *
     * @param factor
     *        the factor to set
     */
    public void setFactor(final double factor) {}

    /**
     * Sets the pan x.
     *
     * @param panX
     *        the pan x to set
     */
    public void setPanX(final double panX) {}

    /**
     * Sets the pan y.
     *
     * @param panY
     *        the pan y to set
     */
    public void setPanY(final double panY) {}

}
