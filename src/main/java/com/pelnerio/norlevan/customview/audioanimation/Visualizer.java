package com.pelnerio.norlevan.customview.audioanimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the recent loudness of the microphone as a row of bars, the newest on the right.
 */
public class Visualizer extends View {
    private final float[] levels = new float[24];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Visualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1565C0);
    }

    /** Adds a level between 0 (silence) and 1 (loudest) and shifts the older ones left. */
    public void addLevel(float level) {
        System.arraycopy(levels, 1, levels, 0, levels.length - 1);
        levels[levels.length - 1] = Math.max(0f, Math.min(1f, level));
        invalidate();
    }

    public void clear() {
        java.util.Arrays.fill(levels, 0f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) levels.length;
        float middle = getHeight() / 2f;
        for (int i = 0; i < levels.length; i++) {
            float half = Math.max(2f, levels[i] * middle);
            canvas.drawRect(i * slot + slot * 0.2f, middle - half, (i + 1) * slot - slot * 0.2f, middle + half, paint);
        }
    }
}
