/*
 * Image view whose ShaderImageView base draws through a RoundedShapeShader set up here, with the
 * corner radius exposed through a getter and a setter.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnerio.norlevan.customview.circleimageview.RoundedShapeShader;
import com.pelnerio.norlevan.customview.circleimageview.ShapeShader;
import com.pelnerio.norlevan.customview.circleimageview.ShaderImageView;

public class RoundedImageView extends ShaderImageView {
    private RoundedShapeShader roundedShader;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ShapeShader createShader() {
        // Keeps a reference to the created shader so the radius accessors can reach it; shape mode
        // 2 and a zero border width are fixed here.
        roundedShader = new RoundedShapeShader();
        roundedShader.setShapeMode(2);
        roundedShader.setBorderWidth(0f);

        return roundedShader;
    }

    /**
     * Before createShader has run there is no shader, so the radius reads as 0 and setBorderRadius
     * does nothing.
     */
    public float getBorderRadius() {
        if (roundedShader != null) {
            return roundedShader.getRadius();
        }
        return 0f;
    }

    public void setBorderRadius(float borderRadius) {
        if (roundedShader != null) {
            roundedShader.setRadius(borderRadius);
            // invalidate forces a redraw so the new radius shows at once.
            invalidate();
        }
    }

}
