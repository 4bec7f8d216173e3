package com.zentetor.thermalsdk.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * A thermal image opened from a file or a byte array.
 */
public class ThermalImageFile extends ThermalImage {
    /**
     * Opens a file referenced by pathname.
     *
     * @param pathName
     *        a pathname string
     * @throws IOException
     *         if the image cannot be opened
     */
    ThermalImageFile(final String pathName) throws IOException {
        // The path is validated inside open before any native call.
        open(pathName);
    }

    /**
     * Opens a file from an array.
     *
     * @param imageBytes
     *        a array of bytes representing an image
     * @throws IOException
     *         if the image cannot be opened
     */
    ThermalImageFile(final byte[] imageBytes) throws IOException {
        // Unlike the path variant, no null or empty check is made before the native open.
        open(imageBytes);
    }

    /**
     * Checks whether the stream contains image which can be opened.
     *
     * @param stream
     *        stream to be tested
     * @return true if the stream contains a thermal image
     */
    private static boolean isThermalImage(final InputStream stream) {
        // This stream overload is private. Only the byte array and path overloads are public.
        return isThermalImageStreamNative(stream);
    }

    /**
     * Checks whether an array contains image which can be opened.
     *
     * @param image
     *        source of image as a byte array
     * @return true if the array contains a thermal image, false otherwise
     */
    public static boolean isThermalImage(final byte[] image) {
        return isThermalImageBytesNative(image);
    }

    /**
     * Checks whether a file contains image which can be opened.
     *
     * @param pathName
     *        filename to be tested
     * @return true if the pathname points to a thermal image
     */
    public static boolean isThermalImage(final String pathName) {
        return isThermalImageFileNative(pathName);
    }

    /**
     * Opens a file from an array.
     *
     * @param imageBytes
     *        a array of bytes representing an image
     * @throws IOException
     *         if the image cannot be opened
     */
    private void open(final byte[] imageBytes) throws IOException {
        // Both open variants pass true as the second argument to setNativeObject.
        super.setNativeObject(this.openFromBytesNative(imageBytes), true);
    }

    /**
     * Opens a file referenced by pathname.
     *
     * @param pathName
     *        a pathname string
     * @throws IOException
     *         if the image cannot be opened
     */
    private void open(final String pathName) throws IOException {
        // Null and empty paths are rejected here, so openNative never receives them.
        throwIfTrue(pathName == null || pathName.isEmpty(), "Can't open a file without a path");
        // The returned handle becomes the native object that all later native calls operate on.
        super.setNativeObject(openNative(pathName), true);
    }

    /**
     * Save the file to its own path.
     *
     * @throws IOException
     *         if there was a problem saving the file
     */
    public void save() throws IOException {
        // The target is whatever path native code reports. For an image opened from bytes, that
        // path comes from native code as well.
        saveNative(getAbsolutePath(), null);
    }

    /**
     * Save the file to its own path.
     *
     * @param alternativePhoto
     *        an image to store in the file
     * @throws IOException
     *         if there was a problem saving the file
     */
    public void save(final JavaImageBuffer alternativePhoto) throws IOException {
        // alternativePhoto may be null, which matches save().
        saveNative(getAbsolutePath(), alternativePhoto);
    }

    private static native boolean isThermalImageBytesNative(byte[] image);

    private static native boolean isThermalImageFileNative(String pathName);

    private static native boolean isThermalImageStreamNative(InputStream stream);

    /**
     * Opens a file from an array.
     *
     * @param imageBytes
     *        the thermal image as a byte array to be opened
     * @return the native handle
     * @throws IOException
     *         if the image cannot be opened
     */
    private native long openFromBytesNative(byte[] imageBytes) throws IOException;

    /**
     * Opens a file referenced by pathname.
     *
     * @param pathName
     *        a pathName
     * @return the native handle
     * @throws IOException
     *         if the image cannot be opened
     */
    private native long openNative(final String pathName) throws IOException;

    /**
     * Checks whether the file contains UltraMax data.
     *
     * @return true if it does
     */
    native boolean containsUltraMax();

    /**
     * Converts the file to UltraMax.
     */
    native void convertToUltraMax();

    /**
     * Gets the absolute path.
     *
     * @return the absolute path of the file.
     *
     */
    public native String getAbsolutePath();

    /**
     * Gets the file name.
     *
     * @return the file name
     */
    public native String getFileName();

    /**
     * Gets the title.
     *
     * @return the title
     */
    native String getTitle();

    /**
     * Gets the voice annotation.
     *
     * @return the voice annotation
     */
    native VoiceAnnotation getVoiceAnnotation();

    /**
     * Sets the title.
     *
     */
    native void setTitle(String annotations);

    /**
     * Sets the voice annotation.
     *
     */
    native void setVoiceAnnotation(VoiceAnnotation annotations);
}
