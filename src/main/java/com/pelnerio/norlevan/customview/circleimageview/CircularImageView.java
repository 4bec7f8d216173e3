package com.pelnerio.norlevan.customview.circleimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image view that shows its picture in a circle, with a border around it (1 dp, white unless set).
 */
public class CircularImageView extends ShaderImageView {

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ShapeShader createShader() {
        RoundedShapeShader shader = new RoundedShapeShader();
        shader.setShapeMode(RoundedShapeShader.SHAPE_CIRCLE);
        shader.setBorderWidth(getResources().getDisplayMetrics().density);
        return shader;
    }

    /** The width of the ring around the circle, in pixels. */
    public void setBorderRadius(float borderRadius) {
        setBorderWidth(borderRadius);
    }
}
