package com.zentetor.thermalsdk.image;

import java.util.Objects;

/**
 * Indicates the parameters used in the temperature calculation of a thermal image.
 *
 */
public final class ImageParameters {
    /**
     * Instantiates a new ImageParameters.
     */
    private ImageParameters() {}

    /**
     * Each side is read through the native getters on every call, so equality reflects the current
     * native values. Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so instanceof accepts only ImageParameters itself.
        if (!(obj instanceof ImageParameters)) {
            return false;
        }
        final ImageParameters other = (ImageParameters)obj;
        // These are the same eight getters that hashCode uses. Add or remove a parameter in both
        // places together, or equal objects could hash differently.
        return Double.compare(other.getAtmosphericTemperature(), getAtmosphericTemperature()) == 0
                && Double.compare(other.getDistance(), getDistance()) == 0
                && Double.compare(other.getEmissivity(), getEmissivity()) == 0
                && Double.compare(other.getExternalOpticsTemperature(), getExternalOpticsTemperature()) == 0
                && Double.compare(other.getExternalOpticsTransmission(), getExternalOpticsTransmission()) == 0
                && Double.compare(other.getReflectedTemperature(), getReflectedTemperature()) == 0
                && Double.compare(other.getRelativeHumidity(), getRelativeHumidity()) == 0
                && Double.compare(other.getTransmission(), getTransmission()) == 0;
    }

    /**
     * Gets the atmospheric temperature.
     */
    public native double getAtmosphericTemperature();

    /**
     * Gets the distance.
     */
    public native double getDistance();

    /**
     * Gets the emissivity i.e. the emitted radiation from a material relative to a blackbody.
     */
    public native double getEmissivity();

    /**
     * Gets the temperature of the external optics.
     */
    public native double getExternalOpticsTemperature();

    /**
     * Gets the transmission of the external optics.
     */
    public native double getExternalOpticsTransmission();

    /**
     * Gets the reflected temperature.
     */
    public native double getReflectedTemperature();

    /**
     * Gets the relative humidity of the air.
     */
    public native double getRelativeHumidity();

    /**
     * Gets the transmission.
     */
    public native double getTransmission();

    /**
     * Sets the emissivity.
     *
     * @param emissivity
     *        the emissivity to set to the object
     */
    public native void setEmissivity(double emissivity);

    /**
     * Sets the transmission.
     *
     * @param transmission
     *        the transmission to set to the object
     */
    public native void setTransmission(double transmission);

    /**
     * Sets the distance.
     *
     * @param distance
     *        the distance to set to the object
     */
    public native void setDistance(double distance);

    /**
     * Sets the reflected temperature.
     *
     * @param reflectedTemperature
     *        the reflected temperature to set to the object
     */
    public native void setReflectedTemperature(double reflectedTemperature);

    /**
     * Sets the atmospheric temperature.
     *
     * @param atmosphericTemperature
     *        the atmospheric temperature to set to the object
     */
    public native void setAtmosphericTemperature(double atmosphericTemperature);

    /**
     * Sets the external optics temperature.
     *
     * @param externalOpticsTemperature
     *        the external optics temperature to set to the object
     */
    public native void setExternalOpticsTemperature(double externalOpticsTemperature);

    /**
     * Sets the external optics transmission.
     *
     * @param externalOpticsTransmission
     *        the external optics transmission to set to the object
     */
    public native void setExternalOpticsTransmission(double externalOpticsTransmission);

    /**
     * Sets the relative humidity.
     *
     * @param relativeHumidity
     *        the amount of relative humidity
     */
    public native void setRelativeHumidity(double relativeHumidity);

    @Override
    public String toString() {
        // Every getter crosses into native code, so this string shows the live values at the
        // moment it is built.
        return "ImageParameters [mAtmosphericTemperature=" + getAtmosphericTemperature() + ", mDistance="
                + getDistance() + ", mEmissivity=" + getEmissivity() + ", mExternalOpticsTemperature="
                + getExternalOpticsTemperature() + ", mExternalOpticsTransmission=" + getExternalOpticsTransmission()
                + ", mReflectedTemperature=" + getReflectedTemperature() + ", mRelativeHumidity="
                + getRelativeHumidity() + ", mTransmission=" + getTransmission() + "]";
    }

    @Override
    public int hashCode() {
        // The eight getters must match the ones compared in equals.
        return Objects.hash(getAtmosphericTemperature(), getDistance(), getEmissivity(), getExternalOpticsTemperature(), getExternalOpticsTransmission(), getReflectedTemperature(), getRelativeHumidity(), getTransmission());
    }

    private ThermalImage mThermalImage;

}
