package com.zentetor.thermalsdk.image;

import java.util.Objects;

/**
 * Collection of statistics over an <code>ImageBase</code>.
 *
 */
public final class ImageStatistics {
    /**
     * The coordinates of the pixel that is considered the "Cold spot".
     */
    public final Point coldSpot;

    /**
     * The average <code>ThermalValue</code> of all the pixels in the <code>ImageBase</code>.
     *
     * @see ThermalValue
     */
    public final ThermalValue average;

    /**
     * The maximum <code>ThermalValue</code> of all the pixels in the <code>ImageBase</code>.
     *
     * @see ThermalValue
     */
    public final ThermalValue max;

    /**
     * The minimum <code>ThermalValue</code> of all the pixels in the <code>ImageBase</code>.
     *
     * @see ThermalValue
     */
    public final ThermalValue min;

    /**
     * The coordinates of the pixel that is considered the "Hot spot".
     */
    public final Point hotSpot;

    /**
     * The standard deviation of the temperature over the <code>ImageBase</code>.
     *
     * @see ThermalValue
     * @see TemperatureUnit
     */
    public final ThermalValue standardDeviation;

    /**
     * Instantiates a new image statistics.
     *
     * @param min
     *        the minimum value over the image
     * @param max
     *        the maximum value over the image
     * @param average
     *        the average value over the image
     * @param standardDeviation
     *        the standard deviation of the image
     * @param coldSpot
     *        the coordinates of the cold spot
     * @param hotSpot
     *        the coordinates of the hot spot
     */
    private ImageStatistics(final ThermalValue min, final ThermalValue max, final ThermalValue average, final ThermalValue standardDeviation, final Point coldSpot, final Point hotSpot) {
        // The values are stored as given with no null checks, so any field may be null.
        this.min = min;
        this.max = max;
        this.average = average;
        this.standardDeviation = standardDeviation;
        this.coldSpot = coldSpot;
        this.hotSpot = hotSpot;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // This is an exact class check rather than instanceof. The class is final, so the two give
        // the same result here.
        if (obj == null || ImageStatistics.class != obj.getClass()) {
            return false;
        }

        final ImageStatistics other = (ImageStatistics)obj;
        // Objects.equals lets a null field equal only another null field, with no
        // NullPointerException.
        return Objects.equals(min, other.min) && Objects.equals(max, other.max) && Objects.equals(average, other.average) && Objects.equals(standardDeviation, other.standardDeviation)
                && Objects.equals(coldSpot, other.coldSpot) && Objects.equals(hotSpot, other.hotSpot);
    }

    @Override
    public int hashCode() {
        // The fields match the ones compared in equals.
        return Objects.hash(min, max, average, standardDeviation, coldSpot, hotSpot);
    }

    @Override
    public String toString() {
        return "ImageStatistics{" + "min=" + min + ", max=" + max + ", average=" + average + ", standardDeviation=" + standardDeviation + ", coldSpot=" + coldSpot + ", hotSpot=" + hotSpot + '}';
    }
}
