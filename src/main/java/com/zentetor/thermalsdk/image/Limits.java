package com.zentetor.thermalsdk.image;

import java.util.Objects;

/**
 * Value ranges for the image parameters.
 *
 */
class Limits {
    /**
     * Represents a range from some value T to some other value T.
     *
     * @param <T>
     *        the type of the range limits
     */
    class Range<T> {
        /**
         * Range is a non-static inner class, so each instance needs an enclosing Limits instance.
         */
        private T mMaximum;
        private T mMinimum;

        /**
         * Instantiates a new Range.
         *
         * @param minimum
         *        the minimum
         * @param maximum
         *        the maximum
         */
        Range(final T minimum, final T maximum) {
            this.mMinimum = minimum;
            this.mMaximum = maximum;
        }

        /**
         * Check that range is valid.
         *
         * @return always false
         */
        boolean isValid() {
            // This returns false for every range, whatever its bounds.
            return false;
        }

        /**
         * Checks if this range contains the other Range.
         *
         * @param other
         *        the other Range
         * @return always false
         */
        boolean containsRange(final Range<T> other) {
            // This returns false for every argument.
            return false;
        }

        /**
         * Checks if this range contains the value.
         *
         * @param value
         *        the value
         * @return always false
         */
        boolean containsValue(final T value) {
            // This returns false for every value.
            return false;
        }

        /**
         * Checks if this range is inside the other Range.
         *
         * @param containingRange
         *        the other Range
         * @return always false
         */
        boolean isInsideRange(final Range<T> containingRange) {
            // This returns false for every argument.
            return false;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            // The instanceof check ignores the type argument. A Range<Integer> and a Range<Double>
            // with equal bounds objects compare equal.
            if ((obj == null) || !(obj instanceof Range)) {
                return false;
            }

            final Range<?> other = (Range<?>)obj;

            // A null bound equals only a null bound.
            return Objects.equals(mMinimum, other.mMinimum) && Objects.equals(mMaximum, other.mMaximum);
        }

        /**
         * Gets the maximum.
         *
         * @return the maximum
         */
        public T getMaximum() {
            return mMaximum;
        }

        /**
         * Gets the minimum.
         *
         * @return the minimum
         */
        public T getMinimum() {
            return mMinimum;
        }

        @Override
        public int hashCode() {
            // Hashing uses the same two bounds as equals.
            return Objects.hash(mMinimum, mMaximum);
        }

        /**
         * Sets the maximum.
         *
         * @param maximum
         *        the maximum
         */
        public void setMaximum(final T maximum) {
            // Setters perform no ordering check, so the maximum may be set below the minimum.
            this.mMaximum = maximum;
        }

        /**
         * Sets the minimum.
         *
         * @param minimum
         *        the minimum
         */
        public void setMinimum(final T minimum) {
            this.mMinimum = minimum;
        }

        @Override
        public String toString() {
            // This calls getClass on mMinimum, so a null minimum throws NullPointerException.
            return "Range<" + mMinimum.getClass().getSimpleName() + ">: from=" + mMinimum + ", to=" + mMaximum;
        }
    }

    /**
     * Gets the atmospheric temperature.
     *
     * @return the atmospheric temperature
     */
    public static Range<Double> getAtmosphericTemperature() {
        return mAtmosphericTemperature;
    }

    /**
     * Gets the distance.
     *
     * @return the distance
     */
    public static Range<Double> getDistance() {
        return mDistance;
    }

    /**
     * Gets the emissivity.
     *
     * @return the emissivity
     */
    public static Range<Double> getEmissivity() {
        return mEmissivity;
    }

    /**
     * Gets the external optics temperature.
     *
     * @return the external optics temperature
     */
    public static Range<Double> getExternalOpticsTemperature() {
        return mExternalOpticsTemperature;
    }

    /**
     * Gets the external optics transmission.
     *
     * @return the external optics transmission
     */
    public static Range<Double> getExternalOpticsTransmission() {
        return mExternalOpticsTransmission;
    }

    /**
     * Gets the reference temperature.
     *
     * @return the reference temperature
     */
    public static Range<Double> getReferenceTemperature() {
        return mReferenceTemperature;
    }

    /**
     * Gets the reflected temperature.
     *
     * @return the reflected temperature
     */
    public static Range<Double> getReflectedTemperature() {
        return mReflectedTemperature;
    }

    /**
     * Gets the relative humidity.
     *
     * @return the relative humidity
     */
    public static Range<Double> getRelativeHumidity() {
        return mRelativeHumidity;
    }

    /**
     * Gets the transmission.
     *
     * @return the transmission
     */
    public static Range<Double> getTransmission() {
        return mTransmission;
    }

    private static Range<Double> mAtmosphericTemperature;
    private static Range<Double> mDistance;
    private static Range<Double> mEmissivity;
    private static Range<Double> mExternalOpticsTemperature;
    private static Range<Double> mExternalOpticsTransmission;
    private static Range<Double> mReferenceTemperature;
    private static Range<Double> mReflectedTemperature;
    private static Range<Double> mRelativeHumidity;
    private static Range<Double> mTransmission;
}
