package com.zentetor.thermalsdk.image;

/**
 * Pairs a platform bitmap of type T with the JavaImageBuffer it was built from; either reference
 * may be null.
 */
public abstract class Bitmap<T> {

    /**
     * This should be the only place where the Bitmap object from OS is indirectly held and so it is protected
     */
    protected T mBitmap;

    /**
     * The {@link JavaImageBuffer} contains both the {@link JavaImageBuffer.Header} and the image content
     */
    protected JavaImageBuffer mJavaImageBuffer;

    /**
     * Protected constructor for internal use.
     * @param aT Bitmap from the operating system.
     * @param aJavaImageBuffer Internal buffer that this bitmap is based on.
     */
    protected Bitmap(T aT,JavaImageBuffer aJavaImageBuffer){
        // Both references are held as given, without copying.
        mBitmap = aT;
        mJavaImageBuffer = aJavaImageBuffer;
    }

    /**
     * Gets the bitmap for the OS in order to show it in application so this should be the only place
     * where the Bitmap object from OS is indirectly held - as member of this class.
     * @return Bitmap from the operating system.
     */
    public T getBitMap(){
        return mBitmap;
    }

    /**
     * Gets the internal buffer.
     * @return internal buffer.
     */
    public JavaImageBuffer getBuffer(){
        return mJavaImageBuffer;
    }

    /**
     * This constructor creates a null bitmap for future allocation.
     * @param aJavaImageBuffer Internal buffer that this bitmap is based on.
     */
    protected Bitmap(JavaImageBuffer aJavaImageBuffer){
        // Left null until a subclass allocates it through allocateBitmap.
        mBitmap = null;
        mJavaImageBuffer = aJavaImageBuffer;
    }

    /**
     * This constructor creates a bitmap without an internal buffer.
     * @param aT Bitmap from the operating system.
     */
    public Bitmap(T aT){
        // getBuffer() returns null for bitmaps built this way.
        this(aT,null);
    }

    /**
     * Allocate the bitmap.
     */
    protected abstract void allocateBitmap();

    /**
     * Allocate the bitmap with the given size and format.
     *
     * @param aWidth  Width of destination bitmap
     * @param aHeight Height of destination bitmap
     * @param aFormat Format of destination bitmap
     */
    protected abstract void allocateBitmap(int aWidth, int aHeight, JavaImageBuffer.Format aFormat);

    /**
     * Size in bytes of the backing allocation, as reported by the subclass.
     */
    public abstract long getAllocationByteCount();
    /**
     * Gets the height of the image.
     *
     * @return Image height.
     */
    public abstract int getHeight();

    /**
     * Gets the width of the image.
     *
     * @return Image width.
     */
    public abstract int getWidth();

    /**
     * Recycle the bitmap.
     */
    public abstract void recycle();
}
