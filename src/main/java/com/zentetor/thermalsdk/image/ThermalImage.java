package com.zentetor.thermalsdk.image;

import com.zentetor.thermalsdk.image.fusion.Fusion;
import com.zentetor.thermalsdk.image.measurements.MeasurementShapeCollection;
import com.zentetor.thermalsdk.image.palettes.Palette;
import com.zentetor.thermalsdk.meterlink.model.SensorPoll;
import com.zentetor.thermalsdk.utils.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A thermal image.
 *
 * @see #getImage()
 * @see #getScale()
 * @see #getPalette()
 *
 */
public class ThermalImage extends ImageBase {
    /**
     * Instantiates a new thermal image.
     */
    ThermalImage() {}

    /**
     * Get the color distribution of the image.
     *
     * @return the image color distribution
     */
    public ColorDistribution getColorDistribution() {
        return getColorDistributionNative();
    }

    /**
     * Gets the preferred way to display a distance to a user.
     *
     * @return the distance unit
     *
     * @see ImageParameters#setDistance(double)
     * @see ImageParameters#getDistance()
     */
    public DistanceUnit getDistanceUnit() {
        return getDistanceUnitNative();
    }

    /**
     * Gets the external sensors.
     *
     * @return a list of the external sensor values
     *
     */
    public List<SensorPoll> getExternalSensors() {
        // Arrays.asList returns a fixed-size list backed by the array, so add and remove throw. A
        // null array from native code would throw NullPointerException.
        return Arrays.asList(getExternalSensorsNative());
    }

    /**
     * Gets the image.
     *
     * @return the image
     *
     * @see #saveAs(String)
     */
    @Override
    public JavaImageBuffer getImage() {
        return getImageNative();
    }

    /**
     * Gets the measurements added to image.
     *
     * @return the collection of measurements
     */
    public MeasurementShapeCollection getMeasurements() {
        return getMeasurementsNative();
    }

    /**
     * Gets the photo.
     *
     * @return a buffer containing the photo, or null if there is no fusion
     *
     * @deprecated use {@link Fusion#getPhoto()}
     */
    @Deprecated
    public JavaImageBuffer getPhoto() {
        // getFusion() is called twice. The null check guards only the first result.
        return getFusion() != null ? getFusion().getPhoto() : null;
    }

    /**
     * Gets the temperature unit.
     *
     * @return the temperature unit
     */
    public TemperatureUnit getTemperatureUnit() {
        return getTemperatureUnitNative();
    }

    /**
     * Gets the values of an array of points.
     *
     * @param points
     *        the points to get the values from
     * @return the values at the given points
     * @throws IllegalArgumentException
     *         if a point is outside the image
     *
     * @see #getValueAt(Point)
     */
    public double[] getValues(final Point[] points) throws IllegalArgumentException {
        // i indexes the parallel x and y arrays in step with the points. A null entry throws
        // NullPointerException, and an empty array passes two empty arrays to native code.
        int i = 0;
        final int[] x = new int[points.length];
        final int[] y = new int[points.length];
        for (final Point point : points) {
            x[i] = point.x;
            y[i++] = point.y;
        }

        // The coordinates travel as two parallel int arrays, so index k of x and index k of y form
        // point k.
        return getValuesPointsNative(x, y);
    }

    /**
     * Save the file.
     *
     * @param absolutePath
     *        the path to save
     * @throws IOException
     *         if there was a problem saving the file
     */
    public void saveAs(final String absolutePath) throws IOException {
        // A null photo selects saving without a separate photo.
        saveNative(absolutePath, null);
    }

    /**
     * Sets the color distribution of the image.
     *
     * @param colorDistribution
     *        the color distribution
     */
    public void setColorDistribution(final ColorDistribution colorDistribution) {
        setColorDistributionNative(colorDistribution);
    }

    /**
     * Sets the preferred way to display a distance to a user.
     *
     * @param distanceUnit
     *        the distance unit to set
     *
     * @see #getDistanceUnit()
     */
    public void setDistanceUnit(final DistanceUnit distanceUnit) {
        setDistanceUnitNative(distanceUnit);
    }

    /**
     * Sets the temperatureUnit of the image.
     *
     * @param temperatureUnit
     *        the temperature unit
     *
     * @see #getTemperatureUnit()
     */
    public void setTemperatureUnit(final TemperatureUnit temperatureUnit) {
        setTemperatureUnitNative(temperatureUnit);
    }

    /**
     * Sets the text annotations as key/value pairs.
     *
     * @param textAnnotations
     *        the text annotations
     */
    public void setTextAnnotations(final List<Pair<String, String>> textAnnotations) {
        // flattened as key, value, key, value, ...
        final String[] stringTextAnnotation = new String[textAnnotations.size() * 2];
        // i advances by two per pair. For example, [(a,1),(b,2)] becomes ["a","1","b","2"].
        int i = 0;
        for (final Pair<String, String> entry : textAnnotations) {
            stringTextAnnotation[i] = entry.first;
            stringTextAnnotation[i + 1] = entry.second;
            i += 2;
        }
        // Null keys or values are copied into the array unchanged.
        setTextAnnotationsNative(stringTextAnnotation);
    }

    @Override
    public String toString() {
        // This makes many native calls. Only measurements are guarded against null before size()
        // is used.
        return "ThermalImage [mCameraInformation=" + getCameraInformation() + ", mColorDistribution=" + getColorDistribution() + ", mDateTaken=" + getDateTaken()
                + ", mDistanceUnit=" + getDistanceUnit() + ", mFusion=" + getFusion() + ", mMeasurements=" + (getMeasurements() != null ? getMeasurements().size() : "null")
                + ", mPalette=" + getPalette() + ", mScale=" + getScale() + ", mStatistics=" + getStatistics() + ", mTemperatureUnit=" + getTemperatureUnit()
                + ", mThermalParameters=" + getImageParameters() + "]";
    }

    /**
     * Instantiates a new thermal image.
     */
    private ThermalImage(final long handle, final boolean sequenceFile) {
        // This wraps an existing native handle. The flag is forwarded to setNativeObject
        // unchanged.
        this.setNativeObject(handle, sequenceFile);
    }

    /**
     * Save the file.
     *
     * @param absolutePath
     *        the path to save
     * @param photo
     *        an image to store in the file
     * @throws IOException
     *         if there was a problem saving the file
     */
    public void saveAs(final String absolutePath, final JavaImageBuffer photo) throws IOException {
        // photo may be null, which matches the single-argument saveAs.
        saveNative(absolutePath, photo);
    }

    /**
     * Gets the values within a rectangle.
     *
     * @param rectangle
     *        the rectangle to get the values from
     * @return the values contained in the rectangle
     * @throws IllegalArgumentException
     *         if the rectangle is outside the image
     *
     * @see #getValueAt(Point)
     */
    public double[] getValues(final Rectangle rectangle) throws IllegalArgumentException {
        // The rectangle is handed to native code without Java-side bounds checks.
        return getValuesRectNative(rectangle);
    }

    /**
     * Gets the color distribution.
     *
     * @return the color distribution
     *
     * @see ColorDistribution
     */
    private native ColorDistribution getColorDistributionNative();

    /**
     * Gets the preferred way to display a distance to a user.
     *
     * @return the distance unit
     */
    private native DistanceUnit getDistanceUnitNative();

    /**
     * Gets the external sensors.
     *
     * @return an array of the external sensor values
     *
     */
    private native SensorPoll[] getExternalSensorsNative();

    /**
     * Gets the image.
     *
     * @return the image
     */
    private native JavaImageBuffer getImageNative();

    /**
     * Gets the measurements added to image.
     *
     * @return the collection of measurements.
     */
    private native MeasurementShapeCollection getMeasurementsNative();

    /**
     * Gets the temperature unit.
     *
     * @return the temperature unit
     */
    private native TemperatureUnit getTemperatureUnitNative();

    /**
     * Gets the values.
     *
     * @param xCoordinates
     *        the x coordinates
     * @param yCoordinates
     *        the y coordinates
     * @return the values
     */
    private native double[] getValuesPointsNative(int[] xCoordinates, int[] yCoordinates);

    /**
     * Gets the values.
     *
     * @param rectangle
     *        <code>Rectangle</code> bounding the region of interest
     *
     * @return the values within the specified rectangle
     */
    private native double[] getValuesRectNative(Rectangle rectangle);

    /**
     * Native call for setting color distribution.
     *
     * @param colorDistribution
     *        ColorDistribution
     */
    private native void setColorDistributionNative(ColorDistribution colorDistribution);

    /**
     * Sets the preferred way to display a distance to a user.
     *
     * @param distanceUnit
     *        the distance unit
     */
    private native void setDistanceUnitNative(DistanceUnit distanceUnit);

    /**
     * Sets the temperature unit.
     *
     * @param temperatureUnit
     *        the temperature unit
     */
    private native void setTemperatureUnitNative(TemperatureUnit temperatureUnit);

    /**
     * Sets the text annotations.
     *
     * @param texts
     *        the annotations to set, as key, value, key, value, ...
     */
    private native void setTextAnnotationsNative(String[] texts);

    /**
     * Gets the camera information for this file.
     *
     * @return the camera information
     */
    public native CameraInformation getCameraInformation();

    /**
     * Gets the date taken.
     *
     * @return the date taken
     */
    public native Date getDateTaken();

    /**
     * Gets the fusion object.
     *
     * @return the fusion
     */
    public native Fusion getFusion();

    /**
     * Gets the image parameters.
     *
     * @return the parameters of the thermal image
     */
    public native ImageParameters getImageParameters();

    /**
     * Gets the max signal value.
     *
     * @return the max value
     *
     */
    native int getMaxSignalValue();

    /**
     * Gets the min signal value.
     *
     * @return the min value
     *
     */
    native int getMinSignalValue();

    /**
     * Gets the overflow signal value.
     *
     * @return the overflow signal value
     *
     */
    native int getOverflowSignalValue();

    /**
     * Gets the palette of the image.
     * <p>
     * A palette is a set of colors used to render an image.
     *
     * @return the palette
     */
    public native Palette getPalette();

    /**
     * Gets the precision.
     *
     * @return the precision
     */
    native int getPrecision();

    /**
     * Gets the scale.
     *
     * @return the scale
     */
    public native Scale getScale();

    /**
     * The <code>ImageStatistics</code> for this entire image.
     *
     * @return the statistics
     *
     * @see ThermalValue
     */
    public native ImageStatistics getStatistics();

    /**
     * Gets the text annotations as key/value pairs.
     *
     * @return the text annotations
     */
    public native List<Pair<String, String>> getTextAnnotations();

    /**
     * Gets the trigger data.
     *
     * @return the trigger
     */
    native TriggerData getTrigger();

    /**
     * Gets the underflow signal value.
     *
     * @return the underflow signal value
     *
     */
    native int getUnderflowSignalValue();

    /**
     * Gets the value of a pixel at point.
     *
     * @param point
     *        the point to get the value of
     * @return the value at the set point
     * @throws IllegalArgumentException
     *         if the point is outside the image
     *
     * @see #getValues(Point[])
     */
    public native double getValueAt(Point point) throws IllegalArgumentException;

    /**
     * Gets the zoom settings.
     *
     * @return the zoom settings
     *
     */
    native ZoomSettings getZoom();

    /**
     * Save the file.
     *
     * @param absolutePath
     *        the path to save
     * @param photo
     *        an image to store in the file
     * @throws IOException
     *         if there was a problem saving the file
     */
    protected native void saveNative(String absolutePath, JavaImageBuffer photo) throws IOException;

    /**
     * Sets the palette for the image.
     * <p>
     * A palette is a set of colors used to render an image.
     *
     * @param palette
     *        the palette to set
     */
    public native void setPalette(Palette palette);
}
