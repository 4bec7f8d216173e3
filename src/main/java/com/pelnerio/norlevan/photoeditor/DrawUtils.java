/*
 * Static drawing helpers that build a light grey checkerboard bitmap, evaluate a point on a cubic
 * Bézier curve and measure the straight-line distance between two points.
 */
package com.pelnerio.norlevan.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class DrawUtils {
    static Bitmap createCheckerboard(int width, int height, int size) {
        Bitmap checkerboard = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(checkerboard);
        // Flag 4 is Paint.DITHER_FLAG.
        Paint paint = new Paint(4);
        canvas.drawColor(Color.argb(255, 248, 248, 248));
        paint.setColor(Color.argb(255, 216, 216, 216));
        // Each step covers a tile of 2*size by 2*size, with one darker square at its top-left and
        // one at its bottom-right over the light fill. With size 10 and width 35, i takes 0 and
        // 20, and the second tile's lower square (x 30 to 40) is clipped at 35.
        for (int i = 0; i < checkerboard.getWidth(); i += size * 2) {
            for (int j = 0; j < checkerboard.getHeight(); j += size * 2) {
                canvas.drawRect((float) i, (float) j, (float) (i + size), (float) (j + size), paint);
                canvas.drawRect((float) (i + size), (float) (j + size), (float) (size + (i + size)), (float) (size + (j + size)), paint);
            }
        }
        return checkerboard;
    }

    /**
     * Computes B(t) = (1-t)^3 P1 + 3(1-t)^2 t P2 + 3(1-t) t^2 P3 + t^3 P4 and writes x and y into
     * output[0] and output[1], so output needs at least two slots. t 0 gives P1, t 1 gives P4, and
     * t 0.5 weights the four points 0.125, 0.375, 0.375 and 0.125.
     */
    static void bezierPoint(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float t, float[] output) {
        float x = (float) ((Math.pow((double) (1.0f - t), 3.0d) * ((double) x1)) + (((3.0d * Math.pow((double) (1.0f - t), 2.0d)) * ((double) t)) * ((double) x2)) + ((double) ((((1.0f - t) * 3.0f) * t * t) * x3)) + ((double) ((t * t * t) * x4)));
        output[0] = x;
        x = (float) ((Math.pow((double) (1.0f - t), 3.0d) * ((double) y1)) + (((3.0d * Math.pow((double) (1.0f - t), 2.0d)) * ((double) t)) * ((double) y2)) + ((double) ((((1.0f - t) * 3.0f) * t * t) * y3)) + ((double) ((t * t * t) * y4)));
        output[1] = x;
    }

    /**
     * Euclidean distance, computed in double and cast back to float; (0,0) to (3,4) gives 5.
     */
    static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt((double) ((dx * dx) + (dy * dy)));
    }
}
