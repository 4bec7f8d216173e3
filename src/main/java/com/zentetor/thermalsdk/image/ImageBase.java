package com.zentetor.thermalsdk.image;

import java.io.Closeable;

/**
 * Wraps a native object through a pointer; closing it or finalizing it frees the native side only
 * when this instance owns it.
 */
public abstract class ImageBase implements Closeable
{

    // Handle to native object in memory
    private long mNativeObjectPointer = 0;

    // is the pointer "owned" by this instance or borrowed from somewhere else
    private boolean mNativeObjectOwned = true;

    ImageBase()
    {
        // constructor only callable from inside this package
    }

    private void destroyNativeObject()
    {
        // Borrowed pointers are only forgotten, never freed, because their owner frees them.
        if ( (mNativeObjectPointer != 0) && mNativeObjectOwned)
        {
            closeNative();
        }
        mNativeObjectPointer = 0;
    }

    /**
     * Releases all resources held by this object. After that, the instance is invalid and likely to crash
     * if one attempts to access it.
     */
    @Override
    public final void close()
    {
        // A borrowed image that is still attached cannot be closed; once its pointer is 0, close()
        // does nothing.
        if (!mNativeObjectOwned && mNativeObjectPointer != 0)
        {
            throw new IllegalStateException("Cannot close a borrowed image");
        }
        destroyNativeObject();
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            destroyNativeObject();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * @return image height in pixels.
     */
    public int getHeight()
    {
        return getHeightNative();
    }

    public abstract JavaImageBuffer getImage();

    /**
     * Get the rotation angle of this image.
     *
     * @return RotationAngle, which is between 0 and 270 degrees in steps of 90 degrees
     */
    public RotationAngle getRotation()
    {
        // The native float is rounded before mapping, so for example 89.6 becomes 90.
        return RotationAngle.getValue(Math.round(getRotationNative()));
    }

    /**
     * @return image width in pixels.
     */
    public int getWidth()
    {
        return getWidthNative();
    }

    protected void setNativeObject(long aPointer, boolean owned){
        // Re-setting the same pointer keeps it alive. A different pointer first frees the old one
        // if it is owned.
        if (mNativeObjectPointer != aPointer){
            destroyNativeObject();
        }
        mNativeObjectPointer = aPointer;
        mNativeObjectOwned = owned;
    }

    public void setRotation(RotationAngle rotationAngle)
    {
        float degrees = 0.0f;
        // Any value not listed, including the 0-degree value, falls through to 0 degrees.
        switch (rotationAngle)
        {
            case ROTATION_ANGLE_90_DEGREES:
                degrees = 90.0f;
                break;
            case ROTATION_ANGLE_180_DEGREES:
                degrees = 180.0f;
                break;
            case ROTATION_ANGLE_270_DEGREES:
                degrees = 270f;
                break;
        }
        setRotationNative(degrees);
    }

    protected void throwIfFalse(boolean aExpression, String aMsg)
    {
        // Throws IllegalArgumentException with aMsg when aExpression is false.
        if (false == aExpression)
        {
            throwIfNull(null, aMsg);
        }
    }

    protected void throwIfNull(Object aThing, String aMsg)
    {
        if (null == aThing)
        {
            throw new IllegalArgumentException(aMsg);
        }
    }

    protected void throwIfTrue(boolean aExpression, String aMsg)
    {
        // Throws IllegalArgumentException with aMsg when aExpression is true.
        if (true == aExpression)
        {
            throwIfNull(null, aMsg);
        }
    }

    /**
     * @return the GPS information for the image, if present.
     */
    public native GpsInformation getGpsInformation();

    /**
     * @return the compass information for the image, if present.
     */
    public native CompassInformation getCompassInformation();

    /**
     * Get the free text description stored in the file.
     *
     * @return the description
     */
    public native String getDescription();

    /**
     * Set a free text description of the image
     *
     * @param aDescription description
     */
    public native void setDescription(String aDescription);

    private native void closeNative();

    private native int getHeightNative();

    private native float getRotationNative();

    private native int getWidthNative();

    private native void setRotationNative(float rotationAngle);

}
