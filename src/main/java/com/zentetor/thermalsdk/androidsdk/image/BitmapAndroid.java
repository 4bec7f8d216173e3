package com.zentetor.thermalsdk.androidsdk.image;

import android.os.Build;

import com.zentetor.thermalsdk.image.Bitmap;
import com.zentetor.thermalsdk.image.JavaImageBuffer;

import java.nio.ByteBuffer;

/**
 * Android wrapper around the shared Bitmap type; the pixels live in an android.graphics.Bitmap,
 * optionally paired with the JavaImageBuffer it was built from.
 */
public class BitmapAndroid extends Bitmap<android.graphics.Bitmap> {

    /**
     * Create an BitmapAndroid from a android.graphics.Bitmap
     *
     * @param bitmap android.graphics.Bitmap to represent
     */
    public BitmapAndroid(android.graphics.Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * Create a BitmapAndroid from a JavaImageBuffer
     *
     * @param javaImageBuffer JavaImageBuffer represent
     */
    private BitmapAndroid(JavaImageBuffer javaImageBuffer) {
        super(javaImageBuffer);
    }

    private BitmapAndroid(android.graphics.Bitmap bitmap, JavaImageBuffer javaImageBuffer) {
        super(bitmap, javaImageBuffer);
    }

    /**
     * Create a BitmapAndroid
     *
     * @param width  width of the bitmap to create
     * @param height height of the bitmap to create
     * @param format Format of the bitmap to create
     * @return the bitmap created
     */
    public static BitmapAndroid createBitmap(int width, int height, JavaImageBuffer.Format format) {
        // Zero width or height passes this check and goes on to the platform call, which decides
        // what happens then.
        if (width < 0 || height < 0 || format == null) {
            throw new IllegalArgumentException("Can't create Bitmap with a height:" + height + " width:" + width + " and config:" + format);
        }
        // Both fields start null so allocateBitmap is the only place that sets mBitmap for this
        // path.
        BitmapAndroid bitmap = new BitmapAndroid(null, null);
        bitmap.allocateBitmap(width, height, format);

        return bitmap;
    }

    /**
     * Create a BitmapAndroid from a JavaImageBuffer
     *
     * @param buffer The JavaImageBuffer used to create the bitmap
     * @return the bitmap created
     */
    public static BitmapAndroid createBitmap(JavaImageBuffer buffer) {
        BitmapAndroid bitmap = new BitmapAndroid(buffer);
        bitmap.allocateBitmap();

        return bitmap;
    }

    @Override
    protected void allocateBitmap(int width, int height, JavaImageBuffer.Format format) {
        switch (format) {
            case RGBA_8888:
                // The four-argument overload with hasAlpha exists only from API 26 (O); older
                // devices use the three-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888, true);
                } else {
                    mBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
                }
                break;
            // Only RGBA_8888 maps to a platform config; any other format fails at allocation time.
            default:
                throw new RuntimeException("Unsupported JavaImageBuffer." +
                        "Format=" + format.name());
        }
    }

    @Override
    protected void allocateBitmap() {
        // Requires a buffer set by the constructor; the bitmap is always sized from it and treated
        // as RGBA_8888, whatever format the buffer declares.
        final JavaImageBuffer buffer = mJavaImageBuffer;
        allocateBitmap(buffer.width, buffer.height, JavaImageBuffer.Format.RGBA_8888);
        final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer.pixelBuffer);
        // The buffer must hold at least width*height*4 bytes, e.g. 640x480 needs 1228800;
        // copyPixelsFromBuffer throws if it is shorter.
        mBitmap.copyPixelsFromBuffer(byteBuffer);
    }

    @Override
    public android.graphics.Bitmap getBitMap() {
        return mBitmap;
    }

    @Override
    public int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public JavaImageBuffer getBuffer() {
        return mJavaImageBuffer;
    }

    @Override
    public long getAllocationByteCount () {
        return mBitmap.getAllocationByteCount();
    }

    @Override
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mJavaImageBuffer = null;
    }
}
