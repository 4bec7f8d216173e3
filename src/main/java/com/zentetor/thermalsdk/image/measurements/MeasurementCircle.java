/*
 * Circular measurement shape whose readings and changes go to native code, keyed by mIdentity, the
 * Guid inherited from MeasurementShape. Getters for width, height, center, min/average/max values
 * and hot and cold spots forward directly. moveTo and the marker setters call checkValid first.
 * offset reads the current center and moves to that point plus the deltas. getType reports CIRCLE,
 * and the private constructor keeps other classes from creating circles.
 */
package com.zentetor.thermalsdk.image.measurements;

import com.zentetor.thermalsdk.image.Point;
import com.zentetor.thermalsdk.image.ThermalValue;

public class MeasurementCircle extends MeasurementShape {

    private MeasurementCircle() {
        // this is just to hide the constructor
        // representations should be create indirectly
    }

    public ThermalValue getAverage() {
        return getAverageNative(mIdentity);
    }

    public Point getCenter() {
        return getCenterNative(mIdentity);
    }

    public Point getColdSpot() {
        return getColdSpotNative(mIdentity);
    }

    public int getHeight() {
        return getHeightNative(mIdentity);
    }

    public Point getHotSpot() {
        return getHotSpotNative(mIdentity);
    }

    public ThermalValue getMax() {
        return getMaxNative(mIdentity);
    }

    public ThermalValue getMin() {
        return getMinNative(mIdentity);
    }

    public int getWidth() {
        return getWidthNative(mIdentity);
    }

    /**
     * Alias of isColdSpotMarkerVisible; both return the same native marker flag.
     */
    public boolean isColdSpotEnabled() {
        return isColdSpotMarkerVisible();
    }

    public boolean isColdSpotMarkerVisible() {
        return isColdSpotMarkerVisibleNative(mIdentity);
    }

    /**
     * Alias of isHotSpotMarkerVisible; both return the same native marker flag.
     */
    public boolean isHotSpotEnabled() {
        return isHotSpotMarkerVisible();
    }

    public boolean isHotSpotMarkerVisible() {
        return isHotSpotMarkerVisibleNative(mIdentity);
    }

    @Override
    public void moveTo(Point position) throws MeasurementException, IllegalArgumentException {
        // checkValid runs before any native change. position must be non-null, because its x and y
        // are read directly. The point given is the new center, as offset shows.
        checkValid();
        moveToNative(mIdentity, position.x, position.y);
    }

    @Override
    public void offset(int dx, int dy) throws MeasurementException, IllegalArgumentException {
        // A null center is reported as a removed measurement through MeasurementException, instead
        // of failing later with a NullPointerException on its coordinates.
        Point currentCenter = getCenter();
        if (currentCenter == null) {
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
        }
        // Relative move: a center of (50, 40) with dx=5 and dy=-10 becomes moveTo((55, 30)), which
        // runs checkValid again.
        moveTo(new Point(currentCenter.x + dx, currentCenter.y + dy));
    }

    public void setColdSpotMarkerVisible(boolean visible) throws MeasurementException {
        checkValid();
        setColdSpotMarkerVisibleNative(mIdentity, visible);
    }

    public void setHotSpotMarkerVisible(boolean visible) throws MeasurementException {
        checkValid();
        setHotSpotMarkerVisibleNative(mIdentity, visible);
    }

    /**
     * Passes the radius to native code as is, with no range check on the Java side.
     */
    public void setRadius(int radius) throws IllegalArgumentException {
        setRadiusNative(mIdentity, radius);
    }

    @Override
    public String toString() {

        // Every value here is a fresh native read, so one call makes eight native reads and shows
        // the state at the moment of the call.
        return "MeasurementCircle [" +
               "mWidth=" + getWidth() +
               ", mHeight=" + getHeight() +
               ", mCenter=" + getCenter() +
               ", mMin=" + getMin() +
               ", mAverage=" + getAverage() +
               ", mMax=" + getMax() +
               ", mColdSpot=" + getColdSpot() +
               ", mHotSpot=" + getHotSpot() +
               ']';
    }

    @Override
    protected MeasurementType getType() {
        // Reports CIRCLE for the getType hook declared in MeasurementShape.
        return MeasurementType.CIRCLE;
    }

    /**
     * Each native accessor takes the shape's Guid, and every public wrapper in this class passes
     * mIdentity.
     */
    private native ThermalValue getAverageNative(Guid guid);

    private native Point getCenterNative(Guid guid);

    private native Point getColdSpotNative(Guid guid);

    private native int getHeightNative(Guid guid);

    private native Point getHotSpotNative(Guid guid);

    private native ThermalValue getMaxNative(Guid guid);

    private native ThermalValue getMinNative(Guid guid);

    private native int getWidthNative(Guid guid);

    private native boolean isColdSpotMarkerVisibleNative(Guid guid);

    private native boolean isHotSpotMarkerVisibleNative(Guid guid);

    private native void moveToNative(Guid guid, int x, int y);

    private native void setColdSpotMarkerVisibleNative(Guid guid, boolean visible);

    private native void setHotSpotMarkerVisibleNative(Guid guid, boolean visible);

    private native void setRadiusNative(Guid guid, int radius);

}
