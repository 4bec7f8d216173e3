package com.zentetor.thermalsdk.image.measurements;

import com.zentetor.thermalsdk.image.Point;
import com.zentetor.thermalsdk.image.Rectangle;
import com.zentetor.thermalsdk.image.ThermalValue;

/**
 * Class representing a rectangular area in a {@link ThermalImage}.
 *
 * <p>
 * MeasurementRectangle provide measurement results for the area in the
 * rectangle. The temperature range of the measurement result is determined by the
 * coolest (min) and hottest (max) pixel. The average temperature is the average
 * of all pixels in the area.
 * </p>
 *
 * <p>
 *  <img src="{@docRoot}/resources/measurement_rectangle.png">
 * </p>
 *
 * <h2>Cool and Warm Marker</h2>
 * <p>
 * Visibility of cool and warm markers can be set using
 * {@link #setColdSpotMarkerVisible(boolean)} and {@link #setHotSpotMarkerVisible(boolean)}.
 * </p>
 *
 * @see ThermalImage
 * @see MeasurementShape
 *
 */
public class MeasurementRectangle extends MeasurementShape {

    /**
     * The constructor is private to prevent creation within the API
     *
     */
    private MeasurementRectangle() {
    }

    /**
     * Returns the average thermal value of the rectangular measurement area
     *
     * @return average {@link ThermalValue} within the measurement area.
     */
    public ThermalValue getAverage() {
        // Every getter reads live from the native side through mIdentity, so values reflect the
        // current state and nothing is cached here.
        return getAverageNative(mIdentity);
    }

    /**
     * Returns the position of the cold spot
     *
     * @return the {@link Point} representing the cold spot
     */
    public Point getColdSpot() {
        return getColdSpotNative(mIdentity);
    }

    /**
     * Returns the height of the rectangle
     *
     * @return the height of the rectangle, -1 if error
     */
    public int getHeight() {
        // The rectangle is fetched anew on each call, so getWidth and getHeight called in sequence
        // may come from two different native reads.
        Rectangle rect = getRectangleNative(mIdentity);
        // A null rectangle is reported as -1 rather than thrown, so callers must check for -1
        // before using the height as a size.
        return rect != null ? rect.height : -1;
    }

    /**
     * Returns the position of the hot spot
     *
     * @return the {@link Point} representing the hot spot
     */
    public Point getHotSpot() {
        return getHotSpotNative(mIdentity);
    }

    /**
     * Returns the maximum thermal value of the rectangular measurement area
     *
     * @return {@link ThermalValue} for the hottest pixel within the measurement area.
     */
    public ThermalValue getMax() {
        return getMaxNative(mIdentity);
    }

    /**
     * Returns the minimum thermal value of the rectangular measurement area
     *
     * @return {@link ThermalValue} for the coldest pixel within the measurement area.
     */
    public ThermalValue getMin() {
        return getMinNative(mIdentity);
    }

    /**
     * Returns the position of the rectangle
     *
     * @return the {@link Point} representing the rectangle, null if error
     */
    public Point getPosition() {
        Rectangle rect = getRectangleNative(mIdentity);
        // Only the upper-left corner is copied into a new Point; null is passed through so offset
        // can detect a removed shape.
        return rect != null ? new Point(rect.x, rect.y) : null;
    }

    /**
     * Returns the rectangle
     *
     * @return the {@link Rectangle} representing the high level area.
     */
    public Rectangle getRectangle() {
        return getRectangleNative(mIdentity);
    }

    /**
     * The ordinal of this type is passed to native contains and remove calls, so the enum order in
     * MeasurementShape must stay in step with the native side.
     */
    @Override
    protected MeasurementType getType() {
        return MeasurementType.RECTANGLE;
    }

    /**
     * Returns the width of the rectangle
     *
     * @return the width of the rectangle, -1 if error
     */
    public int getWidth() {
        Rectangle rect = getRectangleNative(mIdentity);
        return rect != null ? rect.width : -1;
    }

    /**
     * Returns of the cold spot marker is enabled.
     * Same as {@link #isColdSpotMarkerVisible()}.
     *
     * @return True if visible
     */
    public boolean isColdSpotEnabled() {
        return isColdSpotMarkerVisible();
    }

    /**
     * @return True if cold spot marker is visible else false
     */
    public boolean isColdSpotMarkerVisible() {
        return isColdSpotMarkerVisibleNative(mIdentity);
    }

    /**
     * Returns of the hot spot marker is enabled.
     * Same as {@link #isHotSpotMarkerVisible()}.
     *
     * @return True if visible
     */
    public boolean isHotSpotEnabled() {
        return isHotSpotMarkerVisible();
    }

    /**
     * @return True if hot spot marker is visible else false
     */
    public boolean isHotSpotMarkerVisible() {
        return isHotSpotMarkerVisibleNative(mIdentity);
    }

    @Override
    public void moveTo(Point point) throws MeasurementException, IllegalArgumentException {
        // Fails fast with MeasurementException once remove() has cleared mIdentity, before any
        // native call is made.
        checkValid();
        // A null point throws NullPointerException here, not IllegalArgumentException.
        moveToNative(mIdentity, point.x, point.y);
    }

    @Override
    public void offset(int deltaX, int deltaY) throws MeasurementException, IllegalArgumentException {
        // Reading the position also serves as the validity check: a removed shape yields null and
        // the else branch throws.
        Point location = getPosition();
        if (location != null) {
            // The deltas are added with plain int arithmetic, so very large deltas wrap around;
            // for example, x 10 and deltaX -4 gives 6.
            Point newLocation = new Point(location.x + deltaX, location.y + deltaY);
            moveTo(newLocation);
        } else {
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
        }
    }

    /**
     * Sets visibility of the cold spot marker.
     *
     * @param visible a value of true will show the marker else it will not be visible
     */
    public void setColdSpotMarkerVisible(boolean visible) throws MeasurementException {
        // Each setter checks validity first, because native calls with a null identity are not
        // guarded here.
        checkValid();
        setColdSpotMarkerVisibleNative(mIdentity, visible);
    }

    /**
     * Sets the height of the measurement rectangle
     *
     * @param height The height of the rectangle in pixels
     * @throws IllegalArgumentException thrown if height or width does not meet image side
     *                                  requirements
     */
    public void setHeight(int height) throws MeasurementException, IllegalArgumentException {
        checkValid();
        setHeightNative(mIdentity, height);
    }

    /**
     * Sets visibility of the hot spot marker.
     *
     * @param visible a value of true will show the marker else it will not be visible
     */
    public void setHotSpotMarkerVisible(boolean visible) throws MeasurementException {
        checkValid();
        setHotSpotMarkerVisibleNative(mIdentity, visible);
    }

    /**
     * Sets the width of the measurement rectangle
     *
     * @param width The width of the rectangle in pixels
     * @throws IllegalArgumentException thrown if height or width does not meet image side
     *                                  requirements
     */
    public void setWidth(int width) throws MeasurementException, IllegalArgumentException {
        checkValid();
        setWidthNative(mIdentity, width);
    }

    @Override
    public String toString() {
        // Each part makes its own native call, so the string can mix reads taken at slightly
        // different moments; on a removed shape, width and height show -1 and the position shows
        // null.
        return "MeasurementRectangle [mWidth=" + getWidth() + ", mHeight=" + getHeight() + ", mLocation=" + getPosition() + ", "
                + "mRectangle=" + getRectangle() + ", "
                + "mMin=" + getMin() + ", mAverage=" + getAverage() + ", " + "mMax=" + getMax() + ", mColdSpot=" + getColdSpot() + ", "
                + "mHotSpot=" + getHotSpot() + "]";
    }

    private native ThermalValue getAverageNative(Guid identity);

    private native Point getColdSpotNative(Guid identity);

    private native Point getHotSpotNative(Guid identity);

    private native ThermalValue getMaxNative(Guid identity);

    private native ThermalValue getMinNative(Guid identity);

    private native Rectangle getRectangleNative(Guid identity);

    private native boolean isColdSpotMarkerVisibleNative(Guid identity);

    private native boolean isHotSpotMarkerVisibleNative(Guid identity);

    private native void moveToNative(Guid identity, int x, int y);

    private native void setColdSpotMarkerVisibleNative(Guid identity, boolean visible);

    private native void setHeightNative(Guid identity, int height);

    private native void setHotSpotMarkerVisibleNative(Guid identity, boolean visible);

    private native void setWidthNative(Guid identity, int width);

}
