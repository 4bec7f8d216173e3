/*
 * Line measurement shape that forwards readings and changes to native code, keyed by the inherited
 * mIdentity Guid. Start, end and hot/cold spot points and min/average/max values come from native
 * getters. isHorizontal combines the start and end reads, and offset shifts the start point by the
 * deltas before calling moveTo. moveTo and the marker setters call checkValid before any native
 * change, and getType reports LINE.
 */
package com.zentetor.thermalsdk.image.measurements;

import com.zentetor.thermalsdk.image.Point;
import com.zentetor.thermalsdk.image.ThermalValue;

public class MeasurementLine extends MeasurementShape {

    private MeasurementLine() {
        // this is just to hide the class
        // representations should be create indirectly
    }

    public ThermalValue getAverage() {
        return getAverageNative(mIdentity);
    }

    public Point getColdSpot() {
        return getColdSpotNative(mIdentity);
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

    public Point getStart() {
        return getStartNative(mIdentity);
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

    public boolean isHorizontal() {
        // horizontal line has same y values
        Point start = getStartNative(mIdentity);
        // getEndNative has no public wrapper, so this method is the only Java code that reads the
        // end point.
        Point end = getEndNative(mIdentity);

        boolean isHorizontal = false;

        // If either point is null the result stays false and nothing is thrown. For example, start
        // (3, 7) and end (90, 7) give true, while end (90, 8) gives false.
        if (start != null && end != null) {
            isHorizontal = (start.y == end.y);
        }

        return isHorizontal;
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
        // checkValid runs before the native move. position must be non-null, because its x and y
        // are dereferenced. The point given is the new start, as offset shows.
        checkValid();
        moveToNative(mIdentity, position.x, position.y);
    }


    @Override
    public void offset(int dx, int dy) throws MeasurementException, IllegalArgumentException {
        // if user tries to offset measurement that was already removed from collection
        // but wasn't deleted
        Point startPos = getStart();
        // A null start becomes a MeasurementException with this message, instead of a
        // NullPointerException in the arithmetic below.
        if (startPos == null) {
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
        }
        // Shifts the start point: start (10, 20) with dx=4 and dy=-5 gives moveTo((14, 15)), and
        // moveTo runs checkValid again.
        moveTo(new Point(startPos.x + dx, startPos.y + dy));
    }

    public void setColdSpotMarkerVisible(boolean visible) throws MeasurementException {
        checkValid();
        setColdSpotMarkerVisibleNative(mIdentity, visible);
    }

    public void setHotSpotMarkerVisible(boolean visible) throws MeasurementException {
        checkValid();
        setHotSpotMarkerVisibleNative(mIdentity, visible);
    }

    @Override
    public String toString() {

        // Makes six fresh native reads per call. The end point is left out, so two lines that
        // differ only in their end print the same string.
        return "MeasurementLine [" +
               "mStart=" + getStart() +
               ", mMin=" + getMin() +
               ", mAverage=" + getAverage() +
               ", mMax=" + getMax() +
               ", mColdSpot=" + getColdSpot() +
               ", mHotSpot=" + getHotSpot() +
               ']';
    }

    @Override
    protected MeasurementType getType() {
        // Reports LINE for the getType hook declared in MeasurementShape.
        return MeasurementType.LINE;
    }

    /**
     * Each native accessor takes the shape's Guid. The Java wrappers pass mIdentity, and
     * isHorizontal also calls getStartNative directly.
     */
    private native ThermalValue getAverageNative(Guid guid);

    private native Point getColdSpotNative(Guid guid);

    private native Point getEndNative(Guid guid);

    private native Point getHotSpotNative(Guid guid);

    private native ThermalValue getMaxNative(Guid guid);

    private native ThermalValue getMinNative(Guid guid);

    private native Point getStartNative(Guid guid);

    private native boolean isColdSpotMarkerVisibleNative(Guid guid);

    private native boolean isHotSpotMarkerVisibleNative(Guid guid);

    private native void moveToNative(Guid guid, int x, int y);

    private native void setColdSpotMarkerVisibleNative(Guid guid, boolean visible);

    private native void setHotSpotMarkerVisibleNative(Guid guid, boolean visible);
}
