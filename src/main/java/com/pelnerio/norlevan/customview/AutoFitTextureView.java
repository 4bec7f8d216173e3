/*
 * A TextureView that shrinks its measured size to the largest box of a stored width-to-height
 * ratio that fits in the space its parent offers; setAspectRatio stores the ratio and requests a
 * new layout, and onMeasure applies it.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero in either part means no ratio is set, so the view takes the whole offered size.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Keeps the full width when the height it needs fits. For example, 1080x1920 offered
            // with ratio 3:4 gives 1920*3/4=1440; 1080 is less, so the view measures 1080x1440.
            // Integer division truncates.
            if(width < height*ratioWidth/ratioHeight) {
                setMeasuredDimension(width, width*ratioHeight/ratioWidth);
            } else {
                setMeasuredDimension(height*ratioWidth/ratioHeight, height);
            }
        }
    }
}
