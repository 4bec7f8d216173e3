package com.pelnerio.norlevan.customview.circleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A shape shader for three shapes: a rectangle (mode 0), a circle in the middle of the view (mode 1) and a
 * rectangle with rounded corners of the given radius (mode 2, 8 dp unless set).
 */
public class RoundedShapeShader extends ShapeShader {
    public static final int SHAPE_RECTANGLE = 0;
    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_ROUNDED = 2;

    private int shapeMode = SHAPE_ROUNDED;
    private float radius = -1f;

    @Override
    public void init(Context context) {
        super.init(context);
        if (radius < 0) {
            radius = 8 * density;
        }
    }

    public void setShapeMode(int shapeMode) {
        this.shapeMode = shapeMode;
    }

    public float getRadius() {
        return Math.max(radius, 0f);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    protected void drawShape(Canvas canvas, Paint imagePaint, Paint borderPaint) {
        if (shapeMode == SHAPE_CIRCLE) {
            float r = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), r, imagePaint);
            if (borderPaint != null) {
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), r, borderPaint);
            }
        } else {
            float r = shapeMode == SHAPE_ROUNDED ? getRadius() : 0f;
            canvas.drawRoundRect(bounds, r, r, imagePaint);
            if (borderPaint != null) {
                canvas.drawRoundRect(bounds, r, r, borderPaint);
            }
        }
    }
}
