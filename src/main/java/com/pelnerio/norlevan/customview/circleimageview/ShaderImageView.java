package com.pelnerio.norlevan.customview.circleimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that draws its picture through the shape shader its subclass makes.
 */
public abstract class ShaderImageView extends AppCompatImageView {
    private ShapeShader shader;

    public ShaderImageView(Context context) {
        super(context);
        setup(context);
    }

    public ShaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ShaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        shader = createShader();
        shader.init(context);
        // A picture given in the layout was set by the super constructor, before the shader existed.
        shader.onImageChanged(getDrawable());
    }

    public abstract ShapeShader createShader();

    protected ShapeShader getShader() {
        return shader;
    }

    private void onImageChanged() {
        if (shader != null) {
            shader.onImageChanged(getDrawable());
            invalidate();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        onImageChanged();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        onImageChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        onImageChanged();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        onImageChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shader.onSizeChanged(w, h);
        // A drawable without its own size is drawn at the view's size, known only now.
        shader.onImageChanged(getDrawable());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shader.onDraw(canvas)) {
            super.onDraw(canvas);
        }
    }

    public void setBorderColor(int color) {
        shader.setBorderColor(color);
        invalidate();
    }

    public void setBorderWidth(float width) {
        shader.setBorderWidth(width);
        invalidate();
    }

    public void setBorderAlpha(float alpha) {
        shader.setBorderAlpha(alpha);
        invalidate();
    }
}
