/*
 * Turns touch gestures on a view into drawing points, and separately queues strokes handed in
 * through simulateTouchEvent for popStroke to take in first-in, first-out order. A press writes
 * the first point into a touch queue whose array, size counter and flags come from the
 * constructor's caller and so are shared with it. Moves add up to ten points there. In
 * straight-line, oval or rectangle mode each move also rebuilds pointList from the press point to
 * the current one. Release or cancel only clears the touch-down flag.
 */
package org.webrtc.ar.core.common.helpers;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.vecmath.Vector2f;

public class LineDrawingTouchHelper implements View.OnTouchListener {
    private final AtomicBoolean mIsNewStroke;
    private final List<DataStroke> dataStrokeList;
    private final AtomicBoolean bTouchDown;
    private final List<Vector2f> pointList;
    /**
     * Slot array shared with the caller; mTouchQueueSize counts the touch events of the current
     * stroke, starting at 1 on press.
     */
    private final AtomicReferenceArray<Vector2f> mTouchQueue;
    private final AtomicInteger mTouchQueueSize;
    /**
     * Press position of the current gesture and the anchor of every shape; moves are only handled
     * after a press has set it.
     */
    private Vector2f firstPoint;
    private List<PointF> _motionEventList = new ArrayList<>();
    private int color = -256;
    private float opacity = 1.0f;
    private Path path;
    private DrawingType drawingType;
    private boolean isStraightLine = false;
    private String userIdStarted;


    /**
     * The atomics are kept by reference, not copied, so writes made in onTouch are seen by every
     * other holder.
     */
    public LineDrawingTouchHelper(AtomicBoolean bTouchDown, AtomicReferenceArray<Vector2f> mTouchQueue, AtomicInteger mTouchQueueSize, AtomicBoolean isNewStroke) {
        this.dataStrokeList = new ArrayList<>();
        this.path = new Path();
        this.drawingType = DrawingType.FreeLine;
        this.pointList = new ArrayList<>();
        this.bTouchDown = bTouchDown;
        this.mTouchQueue = mTouchQueue;
        this.mTouchQueueSize = mTouchQueueSize;
        this.mIsNewStroke = isNewStroke;
    }

    // Repeatedly inserts points 8% of the way towards the end point until within 10px (max 100 points).
    private ArrayList<Vector2f> interpolatePointList(Vector2f firstPoint, Vector2f secondPoint) {
        ArrayList<Vector2f> arrayList = new ArrayList<>();
        arrayList.add(firstPoint);
        arrayList.add(secondPoint);
        int i = 0;
        boolean keepGoing = true;
        while (keepGoing && arrayList.size() <= 100) {
            Vector2f start = new Vector2f(arrayList.get(i));
            Vector2f end = new Vector2f(arrayList.get(arrayList.size() - 1));
            Vector2f interpolated = new Vector2f();
            interpolated.interpolate(start, end, 0.08f);
            i++;
            // Each new point is inserted just before the end point and becomes the next start, so
            // the remaining gap shrinks by a factor of 0.92 each pass: from (0,0) to (100,0)
            // points fall at 8, 15.36 and so on, and the loop stops after 28 insertions, when the
            // gap of 9.68 is under 10, giving 30 points.
            arrayList.add(i, interpolated);
            Vector2f difference = new Vector2f();
            difference.sub(interpolated, end);
            if (difference.length() < 10.0f) {
                keepGoing = false;
            }
        }
        return arrayList;
    }

    public int getColor() {
        return this.color;
    }

    public List<PointF> getMotionEventList() {
        return this._motionEventList;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public List<Vector2f> getPointList() {
        return this.pointList;
    }

    /**
     * Samples the path every 10 units of arc length from its start, then appends an interpolation
     * from the first sample to the last, which repeats both. Step 0 is always taken because a
     * measured length is never negative, so the list has an element when indexed. A 100 by 50
     * rectangle has length 300 and yields 31 samples before the appended run.
     */
    public ArrayList<Vector2f> getPoints(Path path) {
        ArrayList<Vector2f> points = new ArrayList<>();
        PathMeasure measure = new PathMeasure(path, false);
        float pathLength = measure.getLength();
        float pos[] = new float[2];
        for (float step = 0.0f; step <= pathLength; step += 10.0f) {
            measure.getPosTan(step, pos, null);
            points.add(new Vector2f(pos[0], pos[1]));
        }
        points.addAll(interpolatePointList(points.get(0), points.get(points.size() - 1)));
        return points;
    }

    public String getUserIdStarted() {
        return this.userIdStarted;
    }


    public boolean isNotFreeDraw() {
        return this.drawingType != DrawingType.FreeLine;
    }

    public boolean isPendingData() {
        return this.dataStrokeList.size() > 0;
    }

    public boolean isStraightLine() {
        return this.isStraightLine;
    }

    public boolean isTouchDown() {
        return this.bTouchDown.get();
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Press starts a fresh stroke holding one queued point; the slot is written before the
        // size is reset to 1.
        if (action == 0) {
            this.firstPoint = new Vector2f(motionEvent.getX(), motionEvent.getY());
            this._motionEventList.clear();
            this._motionEventList.add(new PointF(motionEvent.getX(), motionEvent.getY()));
            this.mTouchQueue.set(0, this.firstPoint);
            this.mIsNewStroke.set(true);
            this.bTouchDown.set(true);
            this.mTouchQueueSize.set(1);
            Log.d("LineDrawingTouchHelper", "onTouch: ACTION_DOWN");
        } else if (action == 2) {
            // Moves with no preceding press, or after release, are ignored.
            if (this.bTouchDown.get()) {
                Vector2f touchPoint = new Vector2f(motionEvent.getX(), motionEvent.getY());
                // The counter rises on every move, but only the first ten points are stored, so
                // after ten it can exceed the number of filled slots while the motion list stops
                // growing.
                int touchQueueSize = this.mTouchQueueSize.addAndGet(1);
                if (touchQueueSize <= 10) {
                    this._motionEventList.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                    this.mTouchQueue.set(touchQueueSize - 1, touchPoint);
                }
                Log.d("LineDrawingTouchHelper", "onTouch: ACTION_MOVE " + this._motionEventList.size() + " " + this.mTouchQueue.length() + " " + touchQueueSize);

                // In shape modes the whole shape is recomputed from the press point to the current
                // point on each move, replacing earlier results instead of adding to them.
                if (isNotFreeDraw()) {
                    ArrayList<Vector2f> points = null;
                    if (this.drawingType == DrawingType.StraightLine) {
                        points = interpolatePointList(this.firstPoint, touchPoint);
                    } else if (this.drawingType == DrawingType.Oval) {
                        this.path.reset();
                        Path path = this.path;
                        Vector2f start = this.firstPoint;
                        // The two points are opposite corners of the box the oval is fitted into.
                        path.addOval(start.x, start.y, touchPoint.x, touchPoint.y, Path.Direction.CCW);
                        points = getPoints(this.path);
                    } else if (this.drawingType == DrawingType.Rectangle) {
                        this.path.reset();
                        Path path2 = this.path;
                        Vector2f start = this.firstPoint;
                        path2.addRect(start.x, start.y, touchPoint.x, touchPoint.y, Path.Direction.CCW);
                        points = getPoints(this.path);
                    }
                    if (points != null) {
                        this.pointList.clear();
                        this.pointList.addAll(points);
                        // The motion list is cut down to just the two defining points.
                        this._motionEventList.clear();
                        Vector2f start = this.firstPoint;
                        this._motionEventList.add(new PointF(start.x, start.y));
                        this._motionEventList.add(new PointF(touchPoint.x, touchPoint.y));
                    }
                }
            }
        } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
            this.bTouchDown.set(false);
            Log.d("LineDrawingTouchHelper", "onTouch: ACTION_UP " + this._motionEventList.size() + " " + this.mTouchQueue.length());
        }
        // Returning true consumes the gesture, so Android keeps delivering its later move and up
        // events.
        return true;
    }

    /**
     * Removes from the front, so strokes come out in the order they were queued, or null when none
     * are waiting.
     */
    public DataStroke popStroke() {
        if (this.dataStrokeList.size() > 0) {
            return this.dataStrokeList.remove(0);
        }
        return null;
    }

    public void setColor(int color) {
        Log.e("ar_core", "setColor #1 color = " + color + "\n\n");
        this.color = color;
    }

    public void setDrawingType(DrawingType drawingType) {
        Log.e("ar_core", "setDrawingType #1 drawingType = " + drawingType.name() + "\n\n");
        this.drawingType = drawingType;
        // Changing the type also clears the motion list through setStraightLine.
        setStraightLine(drawingType == DrawingType.StraightLine);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setStraightLine(boolean isStraightLine) {
        this.isStraightLine = isStraightLine;
        this._motionEventList.clear();
    }

    public void setUserIdStarted(String userIdStarted) {
        this.userIdStarted = userIdStarted;
    }

    /**
     * Queues a stroke with isLine false; nothing is drawn here, and the stroke waits for
     * popStroke.
     */
    public void simulateTouchEvent(String sender, int color, Vector2f... touchPoints) {
        simulateTouchEvent(false, sender, color, touchPoints);
    }

    public void simulateTouchEvent(boolean isLine, String sender, int color, Vector2f... touchPoints) {
        this.dataStrokeList.add(new DataStroke(isLine, sender, color, touchPoints));
        Log.e("ar_core", "simulateTouchEvent #1 color = " + color + " touchPoint.length = " + touchPoints.length + "\n\n");
    }

    /**
     * Each id equals the constant's declared position, from 0 for FreeLine to 3 for Rectangle.
     */
    public enum DrawingType {
        FreeLine(0),
        StraightLine(1),
        Oval(2),
        Rectangle(3);
        
        int mTypeId;

        private DrawingType(int typeId) {
            this.mTypeId = typeId;
        }

        public int getType() {
            return this.mTypeId;
        }
    }

    public static class DataStroke {
        public int color;
        public Vector2f[] data;
        public boolean isLine;
        public String sender;

        public DataStroke(boolean isLine, String sender, int color, Vector2f... data) {
            this.isLine = isLine;
            this.sender = sender;
            this.color = color;
            // Keeps the varargs array itself, so if the caller passes an array, later changes to
            // that array show in the stroke.
            this.data = data;
        }
    }
}
