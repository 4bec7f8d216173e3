/*
 * Draws a row of vertical bars, one for each level step from 0 up to level. Each bar's color is
 * picked by its index from a three-entry list of color strings.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SoundLevelView extends View {
    private int lastLevel = 0;
    private int level = 0;


    int peakLevel = 0;
    int minLevel = 0;
    private Paint axisPaint;
    private Paint levelPaint;

    ArrayList levelColors;

    public SoundLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        axisPaint = new Paint();
        axisPaint.setColor(Color.BLACK);

        levelPaint = new Paint();
        // Each bar is drawn as dashes: on 5, off 5.
        levelPaint.setPathEffect(new DashPathEffect(new float[] {5,5,5,5}, 0));
        levelColors = new ArrayList<>();
        levelColors.add("#32cd32");
        levelColors.add("#e3a115");
        levelColors.add("#f80000");

    }

    @Override
    public void onDraw(Canvas canvas) {
        levelPaint.setStyle(Paint.Style.FILL);
        levelPaint.setStrokeWidth(15);

        // The loop is inclusive, so level 0 still draws one bar. Bars 0 to 6 take the first color,
        // 7 to 16 the second, and 17 and up the third. Bar i sits at x = i*30 and spans y 0 to
        // 180; for example, level 8 draws nine bars up to x = 240, the last two in the second
        // color.
        for (int i = 0; i <= level; i++) {
            if(i<7){
                levelPaint.setColor(Color.parseColor((String) levelColors.get(0)));
            }
            else if(i > 16){
                levelPaint.setColor(Color.parseColor((String)levelColors.get(2)));
            }
            else{
                levelPaint.setColor(Color.parseColor((String)levelColors.get(1)));
            }

            canvas.drawLine((i * 30), 0, (i * 30), 180, levelPaint);
        }
    }
}
