package com.zentetor.thermalsdk.image.measurements;

import com.zentetor.thermalsdk.image.Point;
import com.zentetor.thermalsdk.image.ThermalImage;

/**
 * Base class for all measurement shapes.
 *
 * <p>
 * All measurement shapes implement this class. The base class holds two parameters required for the measurement
 * {@link MeasurementParameters}
 * and {@link ThermalImage}. Parameters are used for common operations and image reference is required to ensure that
 * after creation of the measurement shape the ThermalImage is still reachable as long as measurement shape is active in
 * {@link ThermalImage#getMeasurements()}.
 * </p>
 *
 */
public abstract class MeasurementShape {

    /**
     * A null value marks a shape removed from its collection; invalidate() sets it and
     * checkValid() tests it.
     */
    Guid mIdentity;
    /**
     * Kept only as a reference so the ThermalImage stays reachable while the shape is alive; it is
     * never read here.
     */
    @SuppressWarnings({"unused"})
    ThermalImage mThermalImage;

    MeasurementShape() {

    }

    /**
     * Subclasses call this before every mutating native call, so changes to a removed shape fail
     * with an exception.
     */
    protected void checkValid() throws MeasurementException {
        if (mIdentity == null) {
            throw new MeasurementException("Measurement was removed from the collection! Can't change it anymore.");
        }
    }

    Guid getIdentity() {
        return mIdentity;
    }

    /**
     * Gets the {@link MeasurementParameters} of the MeasurementShape
     */
    MeasurementParameters getMeasurementParameters() {
        return getMeasurementParametersNative(mIdentity);
    }

    /**
     * One way only: no code shown here restores mIdentity once cleared.
     */
    protected void invalidate() {
        mIdentity = null;
    }

    /**
     * Move the MeasurementShape to a location in the {@link ThermalImage}
     *
     * @param point
     *         proposed location for the shape within the {@link ThermalImage}
     * @throws MeasurementException
     *         thrown if error occurs
     * @throws IllegalArgumentException
     *         when trying to move the measurement shape outside of the {@link ThermalImage}
     */
    public abstract void moveTo(Point point) throws MeasurementException, IllegalArgumentException;

    /**
     * Move the MeasurementShape a number of pixels relative to its current location
     *
     * @param deltaX
     *         the number of pixels to move in the X dimension relative to the current point
     * @param deltaY
     *         the number of pixels to move in the Y dimension relative to the current point
     * @throws MeasurementException
     *         thrown if error occurs
     * @throws IllegalArgumentException
     *         when trying to move the measurement shape outside of the {@link ThermalImage}
     */
    public abstract void offset(int deltaX, int deltaY) throws MeasurementException, IllegalArgumentException;

    private native MeasurementParameters getMeasurementParametersNative(Guid identity);

    protected abstract MeasurementType getType();

    /**
     * The ordinal values cross into native code, so reordering or inserting constants changes what
     * the native side receives.
     */
    protected enum MeasurementType {

        SPOT,
        RECTANGLE,
        CIRCLE,
        LINE;

    }

}
