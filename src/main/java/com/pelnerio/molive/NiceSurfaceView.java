/*
 * Sizes a SurfaceView to a video's aspect ratio: setVideoSize stores the stream dimensions, and
 * onMeasure, on a later measure pass, fits the view inside the space its parent offers while
 * keeping that ratio.
 */
package com.pelnerio.molive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class NiceSurfaceView extends SurfaceView {
    private final boolean ready = false;
    private int videoWidth;
    private int videoHeight;

    public NiceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NiceSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Shrink one side so the view keeps the video's aspect ratio
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the two ratios without division; for 1280x720 video in a
            // 1080x1920 space, 1280*1920 exceeds 1080*720, so the height becomes 1080*720/1280 =
            // 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
