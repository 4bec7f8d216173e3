package com.pelnerio.norlevan.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The mark shown where a remote tap asked this side's camera to focus: its shape, drawn at the
 * point (x, y) of a view of the given dimension, shrinks onto the point and fades over the
 * duration, then is taken away.
 */
class FocusIndicator {
    private final int x;
    private final int y;
    private int width;
    private int height;
    private BackgroundShapeFocusCircle shape = new BackgroundShapeFocusCircle();
    private int color = Color.WHITE;
    private long duration = 1000;

    FocusIndicator(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setBackgroundShape(BackgroundShapeFocusCircle shape) {
        this.shape = shape;
    }

    void setColor(int color) {
        this.color = color;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    /** Adds the mark to the wrapper (a ViewGroup laid over the video) and runs it once. */
    void show(View wrapper) {
        if (!(wrapper instanceof ViewGroup)) {
            return;
        }
        final ViewGroup parent = (ViewGroup) wrapper;
        final Mark mark = new Mark(parent.getContext());
        parent.addView(mark, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mark.animate().alpha(0f).setDuration(duration).withEndAction(() -> parent.removeView(mark)).start();
    }

    private class Mark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long start = System.currentTimeMillis();

        Mark(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The ring is a sixth of the shorter side of the area the point belongs to, scaled to
            // this view, and shrinks to half of that over the duration.
            float scaleX = width > 0 ? getWidth() / (float) width : 1f;
            float scaleY = height > 0 ? getHeight() / (float) height : 1f;
            float side = Math.min(width > 0 ? width : getWidth(), height > 0 ? height : getHeight());
            float progress = duration > 0 ? Math.min(1f, (System.currentTimeMillis() - start) / (float) duration) : 1f;
            float radius = side / 6f * Math.min(scaleX, scaleY) * (1f - progress / 2f);
            shape.draw(canvas, x * scaleX, y * scaleY, radius, paint);
            if (progress < 1f) {
                postInvalidateOnAnimation();
            }
        }
    }
}
