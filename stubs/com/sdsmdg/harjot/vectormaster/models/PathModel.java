// Stand-in for VectorMaster's com.sdsmdg.harjot.vectormaster.models.PathModel (no registry serves that
// library): one path of a VectorMasterView with its fill and stroke, drawn between its trim start and end.
package com.sdsmdg.harjot.vectormaster.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

public class PathModel {

    private final Path path;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float trimPathStart = 0f;
    private float trimPathEnd = 1f;

    public PathModel(Path path) {
        this.path = path;
        fill.setStyle(Paint.Style.FILL);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setFillColor(int color) {
        fill.setColor(color);
    }

    public void setStrokeColor(int color) {
        stroke.setColor(color);
    }

    public void setStrokeWidth(float width) {
        stroke.setStrokeWidth(width);
    }

    /** The fraction of the path's length where drawing starts, 0 to 1. */
    public void setTrimPathStart(float start) {
        trimPathStart = start;
    }

    /** The fraction of the path's length where drawing ends, 0 to 1. */
    public void setTrimPathEnd(float end) {
        trimPathEnd = end;
    }

    public void draw(Canvas canvas) {
        if (path == null || trimPathEnd <= trimPathStart) {
            return;
        }
        Path shown = path;
        if (trimPathStart > 0f || trimPathEnd < 1f) {
            PathMeasure measure = new PathMeasure(path, false);
            shown = new Path();
            measure.getSegment(trimPathStart * measure.getLength(), trimPathEnd * measure.getLength(), shown, true);
        }
        if (fill.getColor() != 0) {
            canvas.drawPath(shown, fill);
        }
        if (stroke.getColor() != 0 && stroke.getStrokeWidth() > 0) {
            canvas.drawPath(shown, stroke);
        }
    }
}
