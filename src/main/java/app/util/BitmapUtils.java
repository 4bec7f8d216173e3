/*
 * Bitmap helpers for decoding a file downsampled by powers of two, drawing a watermark image and
 * text onto a copy of a bitmap, and rotating with recycling of the source. Others convert ARGB
 * pixels or an RGB byte buffer to NV21: a full Y plane followed by an interleaved V/U plane at
 * quarter resolution. The decoding and drawing methods return null instead of throwing.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.nio.ByteBuffer;

public abstract class BitmapUtils {
    /**
     * Reads only the image bounds first, then halves both sides while both halves are still at
     * least reqWidth. For example, a 4000x3000 file with reqWidth 1000 stops at 2000x1500, giving
     * inSampleSize 2. A reqWidth of 0 means full width, so the sample size stays 1.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            BitmapFactory.decodeFile(path, options);
            if (reqWidth == 0) {
                reqWidth = options.outWidth;
            }
            int width = options.outWidth;
            int height = options.outHeight;
            int inSampleSize = 1;
            while (width / 2 >= reqWidth && height / 2 >= reqWidth) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            // Running out of memory is caught as well, so callers get null rather than an error.
            System.gc();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws onto a mutable copy and leaves source unchanged. The watermark is centered, and the
     * text starts at its right edge with the baseline half the text height below center. For
     * example, 1000x800 with a 200x100 watermark puts the image at (400, 350) and the text at x
     * 600. Any exception gives null.
     */
    public static Bitmap addWatermark(Context context, Bitmap source, Bitmap watermark, String time) {
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            Bitmap.Config bitmapConfig = source.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            Bitmap result = source.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(1);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setColor(-1);
            paint.setTextSize(40.0f);
            paint.setShadowLayer(1.0f, 0.0f, 1.0f, -12303292);
            canvas.drawBitmap(watermark, (float)(result.getWidth() / 2 - watermark.getWidth() / 2), (float)(result.getHeight() / 2 - watermark.getHeight() / 2), paint);
            Rect bounds = new Rect();
            paint.getTextBounds(time, 0, time.length(), bounds);
            int yPos = result.getHeight() / 2 + bounds.height() / 2;
            canvas.drawText(time, (float)(result.getWidth() / 2 + watermark.getWidth() / 2), (float)yPos, paint);
            return result;
        }
        catch (Exception e) {
            Log.d("whl", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Draws the same text as addWatermark but without the image. The text begins at the horizontal
     * center, because the paint keeps its default left alignment.
     */
    public static Bitmap addTextOverlay(Context context, Bitmap source, String time) {
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            Bitmap.Config bitmapConfig = source.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            Bitmap result = source.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(1);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setColor(-1);
            paint.setTextSize(40.0f);
            paint.setShadowLayer(1.0f, 0.0f, 1.0f, -12303292);
            Rect bounds = new Rect();
            paint.getTextBounds(time, 0, time.length(), bounds);
            int yPos = result.getHeight() / 2 + bounds.height() / 2;
            canvas.drawText(time, (float)(result.getWidth() / 2), (float)yPos, paint);
            return result;
        }
        catch (Exception e) {
            Log.d("whl", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The output holds width*height luma bytes followed by half as many chroma bytes, for example
     * 12 bytes for a 4x2 image. Alpha is dropped, and the fixed-point formulas map white to Y 235,
     * U 128, V 128.
     */
    public static byte[] argbToNv21(int[] argb, int width, int height) {
        int frameSize = width * height;
        byte[] yuv = new byte[frameSize * 3 / 2];
        for (int j = 0; j < height; ++j) {
            for (int i = 0; i < width; ++i) {
                int yIndex = j * width + i;
                int color = argb[yIndex] & 0xFFFFFF;
                int B = color & 255;
                int G = color >> 8 & 255;
                int R = color >> 16 & 255;
                int Y = (66 * R + 129 * G + 25 * B + 128 >> 8) + 16;
                int U = (-38 * R - 74 * G + 112 * B + 128 >> 8) + 128;
                int V = (112 * R - 94 * G - 18 * B + 128 >> 8) + 128;
                yuv[yIndex] = (byte)(Y < 16 ? 16 : (Y > 255 ? 255 : Y));
                // interleaved V/U plane, one pair per 2x2 block
                int uvIndex = frameSize + (j >> 1) * width + (i & -2);
                // All four pixels of a 2x2 block write the same pair, so the bottom-right pixel,
                // visited last, decides the stored chroma. In a 4x2 image, pixel (3,1) writes
                // bytes 10 and 11.
                yuv[uvIndex + 0] = (byte)(V < 0 ? 0 : (V > 255 ? 255 : V));
                yuv[uvIndex + 1] = (byte)(U < 0 ? 0 : (U > 255 ? 255 : U));
            }
        }
        return yuv;
    }

    /**
     * Reads R, G and B from three consecutive bytes at index. index advances by stride for each
     * pixel and by the extra offset at the end of each row; for example, stride 4 with offset 0
     * walks a packed RGBA buffer. output must hold at least width*height*3/2 bytes and is filled
     * in the same layout as argbToNv21.
     */
    public static void rgbBufferToNv21(ByteBuffer buf, int stride, int offset, int width, int height, byte[] output) {
        int frameSize = width * height;
        int index = 0;
        for (int j = 0; j < height; ++j) {
            for (int i = 0; i < width; ++i) {
                int R = buf.get(index) & 255;
                int G = buf.get(index + 1) & 255;
                int B = buf.get(index + 2) & 255;
                int Y = (66 * R + 129 * G + 25 * B + 128 >> 8) + 16;
                int U = (-38 * R - 74 * G + 112 * B + 128 >> 8) + 128;
                int V = (112 * R - 94 * G - 18 * B + 128 >> 8) + 128;
                output[j * width + i] = (byte)(Y < 16 ? 16 : (Y > 255 ? 255 : Y));
                // interleaved V/U plane, one pair per 2x2 block
                int uvIndex = frameSize + (j >> 1) * width + (i & -2);
                output[uvIndex + 0] = (byte)(V < 0 ? 0 : (V > 255 ? 255 : V));
                output[uvIndex + 1] = (byte)(U < 0 ? 0 : (U > 255 ? 255 : U));
                index += stride;
            }
            index += offset;
        }
    }

    /**
     * Rotates by the given degrees. A null source gives null.
     */
    public static Bitmap rotateBitmap(Bitmap sourceBitmap, float rotate) {
        if (sourceBitmap == null) {
            return null;
        }
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        Bitmap postBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix, false);
        // When createBitmap returns the source itself, it is the result and is not recycled.
        // Otherwise the source is recycled, and callers must not use it afterwards.
        if (postBitmap.equals((Object)sourceBitmap)) {
            return postBitmap;
        }
        sourceBitmap.recycle();
        return postBitmap;
    }
}
