package com.zentetor.thermalsdk.image.measurements;

import com.zentetor.thermalsdk.image.Point;
import com.zentetor.thermalsdk.image.ThermalValue;

/**
 * Class representing a single pixel point in a {@link ThermalImage}.
 * <p>
 * A spot provides the temperature value for a single pixel in the {@link ThermalImage}.
 * </p>
 *
 * <p>
 * <img src="{@docRoot}/resources/measurement_spot.png">
 * </p>
 * @see ThermalImage
 * @see MeasurementShape
 */
public class MeasurementSpot extends MeasurementShape {

    /**
     * The constructor is private to prevent creation within the API
     */
    private MeasurementSpot() {

    }

    /**
     * Returns the position of the spot in the {@link ThermalImage}.
     *
     * @return a Point representing the position of the measurement spot
     */
    public Point getPosition() {
        // Unlike the rectangle, this goes straight to native code; whether it can return null is
        // not shown here, yet offset and toString guard for it.
        return getPositionNative(mIdentity);
    }

    @Override
    protected MeasurementType getType() {
        return MeasurementType.SPOT;
    }

    /**
     * Returns the temperature of the spot
     *
     * @return the temperature of the measurement spot
     */
    public ThermalValue getValue() {
        return getThermalValueNative(mIdentity);
    }

    @Override
    public void moveTo(Point point) throws MeasurementException, IllegalArgumentException {
        // Throws MeasurementException once the spot has been removed from its collection.
        checkValid();
        moveToNative(mIdentity, point.x, point.y);
    }

    @Override
    public void offset(int deltaX, int deltaY) throws MeasurementException, IllegalArgumentException {
        // Any null position is treated as impossible to offset from, with a different message than
        // the rectangle uses.
        Point location = getPosition();
        if (location != null) {
            // Int addition wraps on overflow; for example, (5,5) offset by (2,-3) gives (7,2).
            Point newLocation = new Point(location.x + deltaX, location.y + deltaY);
            moveTo(newLocation);
        } else {
            throw new MeasurementException("Unable to determine initial position to offset from.");
        }
    }

    @Override
    public String toString() {
        // The position is read once so x and y come from the same native read; null is shown as
        // -1,-1.
        Point location = getPosition();
        return "MeasurementSpot [x=" + (location != null ? location.x : -1) + ", y=" + (location != null ? location.y : -1)
                + ", Value=" + getValue() + "]";
    }

    private native Point getPositionNative(Guid identity);

    private native ThermalValue getThermalValueNative(Guid identity);

    private native void moveToNative(Guid identity, int x, int y);

}
