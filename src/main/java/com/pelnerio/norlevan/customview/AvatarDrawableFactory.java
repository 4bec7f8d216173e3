package com.pelnerio.norlevan.customview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Makes the avatars of contacts without a picture: their initial in white on a round background of the
 * given colour.
 */
public class AvatarDrawableFactory {
    private static final AvatarDrawableFactory INSTANCE = new AvatarDrawableFactory();

    public static AvatarDrawableFactory getInstance() {
        return INSTANCE;
    }

    public Drawable createLetterAvatar(String letters, int backgroundColor) {
        return new LetterDrawable(letters, backgroundColor);
    }

    private static class LetterDrawable extends Drawable {
        private final String letters;
        private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterDrawable(String letters, int backgroundColor) {
            this.letters = letters == null ? "" : letters;
            background.setColor(backgroundColor);
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, background);
            text.setTextSize(radius);
            float baseline = bounds.exactCenterY() - (text.descent() + text.ascent()) / 2f;
            canvas.drawText(letters, bounds.exactCenterX(), baseline, text);
        }

        @Override
        public void setAlpha(int alpha) {
            background.setAlpha(alpha);
            text.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            background.setColorFilter(colorFilter);
            text.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
