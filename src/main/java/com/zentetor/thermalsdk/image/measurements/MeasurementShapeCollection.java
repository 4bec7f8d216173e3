package com.zentetor.thermalsdk.image.measurements;

import com.zentetor.thermalsdk.image.ThermalImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class holding measurement shapes ({@link MeasurementShape}) on a {@link ThermalImage}.
 *
 * <p>
 * To perform measurements, MeasurementShape objects are added or removed. Each shape
 * is allowed to {@link #remove(MeasurementShape)} after which the corresponding shape will be deactivated.
 * The total number of measurement shapes can
 * be retrieved and checked by {@link #size()}.
 * </p>
 * <p>
 * SDK also support adding measurement areas, {@link #addSpot(int, int)}, {@link #addRectangle(int, int, int, int)},
 * {@link #addCircle(int, int, int)},{@link #addHorizontalLine(int)},{@link #addVerticalLine(int)},
 * using API {@link #clear()} will clear all measurement areas. {@link #contains(MeasurementShape)} checks if the measurement shape
 * is in the collection.
 * </p>
 *
 * @see ThermalImage
 * @see MeasurementShape
 * @see MeasurementRectangle
 * @see MeasurementSpot
 */
public class MeasurementShapeCollection {

    /**
     * Not read by any code shown in this class.
     */
    private ThermalImage mThermalImage;

    /**
     * The constructor is private to prevent creation within the API.
     *
     */
    private MeasurementShapeCollection() {
    }

    /**
     * Adds a circle shape to the collection.
     *
     * @param centerX   x position of circle center
     * @param centerY   y position of circle center
     * @param rx        Circle radius in the x-axis
     * @throws IllegalArgumentException thrown when trying to add a measurement shape outside of the {@link ThermalImage}
     */
    public void addCircle(int centerX, int centerY, int rx) throws IllegalArgumentException {
        // Adding returns nothing; the new shape can only be obtained by fetching the lists again.
        addMeasurementCircleNative(centerX, centerY, rx);
    }

    /**
     * Adds a horizontal line shape to the collection.
     *
     * @param  yPosition Y position of line.
     * @throws IllegalArgumentException when trying to add a measurement shape that is  outside the {@link ThermalImage}.
     */
    public void addHorizontalLine(int yPosition) throws IllegalArgumentException {
        // true selects a horizontal line, and the single position is read as a y coordinate.
        addMeasurementLineNative(yPosition, true);
    }

    /**
     * Adds a rectangle shape to the collection.
     *
     * @param x         the x-coordinate of the upper-left corner of the rectangle.
     * @param y         the y-coordinate of the upper-left corner of the rectangle.
     * @param width     a positive int specifying the width of the rectangle.
     * @param height    a positive int specifying the height of the rectangle.
     * @throws IllegalArgumentException when trying to add a measurement shape that is  outside the {@link ThermalImage}
     */
    public void addRectangle(int x, int y, int width, int height) throws IllegalArgumentException {
        addMeasurementRectangleNative(x, y, width, height);
    }

    /**
     * Adds a spot shape to the collection.
     *
     * @param x         x position of the spot
     * @param y         y position of the spot
     * @throws IllegalArgumentException when trying to add a measurement shape that is  outside the {@link ThermalImage}
     */
    public void addSpot(int x, int y) throws IllegalArgumentException {
        addMeasurementSpotNative(x, y);
    }

    /**
     * Adds a vertical line shape to the collection.
     *
     * @param xPosition X position of line.
     * @throws IllegalArgumentException when trying to add a measurement shape that is outside the {@link ThermalImage}.
     */
    public void addVerticalLine(int xPosition) throws IllegalArgumentException {
        // false selects a vertical line, and the position is read as an x coordinate.
        addMeasurementLineNative(xPosition, false);
    }

    /**
     * Clears all measurement shapes from the collection
     */
    public void clear() {
        // A snapshot is taken first so the removals below do not change the lists being iterated.
        List<MeasurementShape> shapes = new ArrayList<>();
        shapes.addAll(getSpots());
        shapes.addAll(getRectangles());
        shapes.addAll(getLines());
        shapes.addAll(getCircles());
        for (MeasurementShape shape : shapes) {
            // Each remove also invalidates the Java object, so shapes held by callers become
            // unusable after clear.
            remove(shape);
        }
    }

    /**
     * Returns if the measurement shape is in the collection.
     *
     * @param measurementShape the shape should be compared to the shapes in the collection
     */
    public boolean contains(MeasurementShape measurementShape) {
        // A shape that was already removed passes a null identity together with its type ordinal.
        return containsNative(measurementShape.getIdentity(), measurementShape.getType().ordinal());
    }

    /**
     * Return all {@link MeasurementCircle}s present on the {@link ThermalImage}
     *
     * @return a list of all {@link MeasurementCircle}s
     */
    public List<MeasurementCircle> getCircles() {
        ArrayList<MeasurementCircle> list = new ArrayList<>();
        // Each call returns a fresh list of objects newly built by native code; changing the list
        // does not change the collection.
        Collections.addAll(list, getMeasurementCirclesNative());
        return list;
    }

    /**
     * Returns all {@link MeasurementShape}s present on the {@link ThermalImage}.
     *
     * @return a list of all {@link MeasurementShape}s
     */
    public List<MeasurementShape> getItems() {
        // Order is always spots, rectangles, lines, circles, the same order clear() uses.
        List<MeasurementShape> items = new ArrayList<>();
        items.addAll(getSpots());
        items.addAll(getRectangles());
        items.addAll(getLines());
        items.addAll(getCircles());
        return items;
    }

    /**
     * Returns all {@link MeasurementLine}s present on the {@link ThermalImage}.
     *
     * @return a list of all {@link MeasurementLine}s
     */
    public List<MeasurementLine> getLines() {
        ArrayList<MeasurementLine> list = new ArrayList<>();
        Collections.addAll(list, getMeasurementLinesNative());
        return list;
    }

    /**
     * Returns all {@link MeasurementRectangle}s present on the {@link ThermalImage}
     *
     * @return a list of all {@link MeasurementRectangle}s
     */
    public List<MeasurementRectangle> getRectangles() {
        ArrayList<MeasurementRectangle> list = new ArrayList<>();
        Collections.addAll(list, getMeasurementRectanglesNative());
        return list;
    }

    /**
     * Returns all {@link MeasurementSpot}s present on the {@link ThermalImage}
     *
     * @return a list of all {@link MeasurementSpot}s
     */
    public List<MeasurementSpot> getSpots() {
        ArrayList<MeasurementSpot> list = new ArrayList<>();
        Collections.addAll(list, getMeasurementSpotsNative());
        return list;
    }

    /**
     * Removes the measurement shape from the collection.
     *
     * @param measurementShape measurement shape to remove
     */
    public void remove(MeasurementShape measurementShape) {
        // The native removal runs first and invalidation second, because invalidate clears the
        // identity that removal needs.
        removeShapeNative(measurementShape.getIdentity(), measurementShape.getType().ordinal());
        measurementShape.invalidate();
    }

    /**
     * Returns the number of measurement shapes in this collection.
     *
     * @return The number of measurement shapes in this collection
     */
    public int size() {
        // The count comes from native code, not from the lists above.
        return sizeNative();
    }

    private native void addMeasurementCircleNative(int centerX, int centerY, int rx);

    private native void addMeasurementLineNative(int position, boolean isHorizontal);

    private native void addMeasurementRectangleNative(int x, int y, int width, int height);

    private native void addMeasurementSpotNative(int x, int y);

    private native boolean containsNative(Guid guid, int ordinal);

    private native MeasurementCircle[] getMeasurementCirclesNative();

    private native MeasurementLine[] getMeasurementLinesNative();

    private native MeasurementRectangle[] getMeasurementRectanglesNative();

    private native MeasurementSpot[] getMeasurementSpotsNative();

    private native void removeShapeNative(Guid guid, int ordinal);

    private native int sizeNative();

}
