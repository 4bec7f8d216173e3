package com.pelnerio.norlevan.screen;

import android.graphics.Canvas;
import android.graphics.Paint;

/** The shape a focus indicator draws: a ring around the focus point. */
class BackgroundShapeFocusCircle {

    void draw(Canvas canvas, float centerX, float centerY, float radius, Paint paint) {
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
