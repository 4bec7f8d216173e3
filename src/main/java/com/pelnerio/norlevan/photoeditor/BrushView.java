/*
 * Preview swatch for the brush settings. It paints a checkerboard, then either an S-shaped stroke
 * in the current color and width, or the word Sample in that color at a text size equal to the
 * width. onSizeChanged builds both the stroke path, sampled from a cubic Bézier curve, and the
 * checkerboard bitmap for the new size. onDraw only replays them, so a non-zero size must be laid
 * out before the first draw.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BrushView extends View {
    /**
     * Checkerboard bitmap and wave path, both rebuilt in onSizeChanged.
     */
    private Bitmap buffer;
    private Path strokePath;
    private Paint strokePaint;

    private Context context;

    /**
     * paintColor and strokeWidth mirror the stroke paint, so text mode, which builds its own
     * Paint, uses the same color and size.
     */
    private int paintColor;

    private float strokeWidth;

    // 0: stroke sample, 1: text sample
    private int sampleType;

    public int getTypeSample() {
        return sampleType;
    }

    public void setTypeSample(int typeSample) {
        sampleType = typeSample;
    }

    public BrushView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Defaults: red, a 12-pixel stroke width, round joins and stroke mode.
     */
    public BrushView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(12f);

        paintColor = Color.RED;
        strokeWidth = 12f;
        sampleType = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(buffer, 0, 0, null);
        // Mode 0 draws the wave and mode 1 draws the text; any other value leaves only the
        // checkerboard.
        if (sampleType == 0)
            canvas.drawPath(strokePath, strokePaint);
        else if (sampleType == 1) {
            String sampleText = "Sample";
            Paint textPaint = new Paint();
            Rect textRect = new Rect();
            // strokeWidth is used directly as the text size in pixels, so a width of 12 gives
            // 12-pixel text.
            textPaint.setTextSize(strokeWidth);
            textPaint.setAntiAlias(true);
            textPaint.getTextBounds(sampleText, 0, sampleText.length(), textRect);
            // Offsetting by -top moves the bounds so their top is 0. Width and height are
            // unchanged, and they are all the centering below uses.
            textRect.offset(0, -textRect.top);
            // Positioning text - here is centered
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(paintColor);

            // x centers the text width. y places the baseline a quarter of the text height below
            // the center. For example, on a 200x100 canvas with bounds 60 wide and 20 tall, the
            // text is drawn at (70, 55). Integer division truncates odd sizes.
            canvas.drawText(sampleText, canvas.getWidth()/2 - (textRect.right - textRect.left)/2, canvas.getHeight()/2 + (textRect.bottom - textRect.top)/4, textPaint);
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero-size passes are skipped, keeping the previous path and buffer, because
        // createWavePoints rejects a zero width or height.
        if ((w != 0) && (h != 0)) {
            List<float[]> wavePts = createWavePoints(context, w, h);

            // Path
            strokePath = new Path();
            // Joins the sampled points with straight segments. At roughly 1dp spacing, the
            // resulting polyline looks like the curve.
            strokePath.moveTo(wavePts.get(0)[0], wavePts.get(0)[1]);
            for (int i = 1; i < wavePts.size(); i++)
                strokePath.lineTo(wavePts.get(i)[0], wavePts.get(i)[1]);

            // Checker squares are 10dp, for example 30 pixels at density 3. The buffer excludes
            // padding but is drawn at 0,0.
            int checkerSize = (int) (10f * getResources().getDisplayMetrics().density);
            buffer = DrawUtils.createCheckerboard(
                    w - getPaddingLeft() - getPaddingRight(),
                    h - getPaddingTop() - getPaddingBottom(), checkerSize);
        }
    }
    /**
     * Samples a cubic Bézier curve whose control points sit at 10%, 35%, 65% and 90% of the width,
     * at heights middle, top, bottom and middle. This gives one S-shaped wave across the view.
     */
    private List<float[]> createWavePoints(Context ctx, int w, int h) {
        if ((w == 0) || (h == 0))
            throw new IllegalArgumentException("width & height must be > 0");

        float pts[][] = new float[4][2];

        pts[0][0] =     (float) w / 10;
        pts[1][0] =     (float) w * 0.35f;
        pts[2][0] =     (float) w * 0.65f;
        pts[3][0] =     (float) w * 0.90f;

        pts[0][1] =
                pts[3][1] =     (float) h / 2;
        pts[1][1] =             0;
        pts[2][1] =             h;

        List<float[]> points = new ArrayList<>();

        // The length of the control polygon stands in for the curve length when choosing how many
        // points to sample, and it is never shorter than the curve. For example, with w=200, h=100
        // and density 1, the control points (20,50), (70,0), (130,100) and (180,50) give about
        // 70.7 + 116.6 + 70.7 = 258.0, hence 258 points.
        float len = DrawUtils.distance(pts[0][0], pts[0][1], pts[1][0], pts[1][1])
                + DrawUtils.distance(pts[1][0], pts[1][1], pts[2][0], pts[2][1])
                + DrawUtils.distance(pts[2][0], pts[2][1], pts[3][0], pts[3][1]);

        float gap = 1f * ctx.getResources().getDisplayMetrics().density;
        // The parameter t = i*gap/len runs from 0 up to just below 1, so the last sample stops
        // slightly short of the end point. The steps are even in t, not in arc length.
        int numPts = (int) (len / gap);
        for (int i = 0; i < numPts; i++) {
            float[] pt = new float[2];
            points.add(pt);

            DrawUtils.bezierPoint(pts[0][0], pts[0][1], pts[1][0], pts[1][1],
                    pts[2][0], pts[2][1], pts[3][0], pts[3][1],
                    (i * gap) / len, pt);
        }

        return points;

    }

    /**
     * Also invalidates, so the swatch redraws at once.
     */
    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
        strokePaint.setColor(paintColor);
        invalidate();
    }

    /**
     * Changes both the stroke width and the text size used in text mode. The change shows on the
     * next draw.
     */
    public void setPaintStrokeWidth(float width) {
        strokeWidth = width;
        strokePaint.setStrokeWidth(width);
    }
}
