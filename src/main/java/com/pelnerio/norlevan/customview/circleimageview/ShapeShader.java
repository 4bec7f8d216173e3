package com.pelnerio.norlevan.customview.circleimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws an image view's picture clipped to a shape, centre-cropped into the view, with an optional border
 * around the shape. A ShaderImageView hands it the view's size and picture.
 */
public abstract class ShapeShader {
    protected final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The view's area less half the border on each side: the shape is drawn in it. */
    protected final RectF bounds = new RectF();
    protected float density = 1f;
    protected float borderWidth;
    private int borderColor = Color.WHITE;
    private float borderAlpha = 1f;
    private int viewWidth;
    private int viewHeight;
    private Bitmap bitmap;

    public ShapeShader() {
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        updateBorderPaint();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        updateBorderPaint();
        updateBounds();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        updateBorderPaint();
    }

    public void setBorderAlpha(float borderAlpha) {
        this.borderAlpha = borderAlpha;
        updateBorderPaint();
    }

    private void updateBorderPaint() {
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        borderPaint.setAlpha((int) (Color.alpha(borderColor) * borderAlpha));
    }

    public void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateBounds();
    }

    /** Takes the view's new picture; a drawable that is not a bitmap is drawn into one at its own or the view's size. */
    public void onImageChanged(Drawable drawable) {
        bitmap = toBitmap(drawable);
        imagePaint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        updateBounds();
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : viewWidth;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : viewHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return result;
    }

    private void updateBounds() {
        float inset = borderWidth / 2f;
        bounds.set(inset, inset, viewWidth - inset, viewHeight - inset);
        if (bitmap == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Centre-crop: the picture fills the view and the overflow of its longer side is cut off evenly.
        float scale = Math.max(viewWidth / (float) bitmap.getWidth(), viewHeight / (float) bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - bitmap.getWidth() * scale) / 2f, (viewHeight - bitmap.getHeight() * scale) / 2f);
        imagePaint.getShader().setLocalMatrix(matrix);
    }

    /** Draws the shape and returns true, or returns false when there is no picture to draw. */
    public boolean onDraw(Canvas canvas) {
        if (bitmap == null || viewWidth == 0 || viewHeight == 0) {
            return false;
        }
        drawShape(canvas, imagePaint, borderWidth > 0 ? borderPaint : null);
        return true;
    }

    /** Fills the shape with imagePaint and, when borderPaint is not null, strokes its outline. */
    protected abstract void drawShape(Canvas canvas, Paint imagePaint, Paint borderPaint);
}
