/*
 * Turns raw touch events into scroll, fling and pinch-scale calls on a GestureListener.
 * onTouchEvent passes each event first to a ScaleGestureDetector, whose listener forwards finite
 * scale factors. It then passes the event to handleTouch, which follows a single active pointer. A
 * drag starts once the finger has moved the touch slop from where it went down. After that, each
 * move reports its delta, and lifting the finger reports a fling when either velocity component
 * reaches the system minimum.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

class TouchGestureTracker {
    /**
     * In pixels per second, the same unit the velocity tracker is asked for when the finger lifts.
     */
    private final float minFlingVelocity;

    private int activePointerId;
    /**
     * Index of the active pointer within the last event, recomputed at the end of handleTouch for
     * use on the next event.
     */
    private int activePointerIndex;

    private float lastX;
    private GestureListener listener;
    private float lastY;
    private boolean isDragging;
    private final ScaleGestureDetector scaleDetector;
    private VelocityTracker velocityTracker;
    private final float touchSlop;

    TouchGestureTracker(Context ctx, GestureListener l) {
        this.activePointerId = -1;
        this.activePointerIndex = 0;
        ViewConfiguration config = ViewConfiguration.get(ctx);
        this.minFlingVelocity = (float) config.getScaledMinimumFlingVelocity();
        this.touchSlop = (float) config.getScaledTouchSlop();
        this.listener = l;
        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // A NaN or infinite factor is dropped, and returning false leaves the event
                // unhandled, so the detector keeps accumulating from the last handled event.
                if (Float.isNaN(scale) || Float.isInfinite(scale)) {
                    return false;
                }
                TouchGestureTracker.getListener(TouchGestureTracker.this).onScale(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };
        this.scaleDetector = new ScaleGestureDetector(ctx, scaleListener);
    }

    static GestureListener getListener(TouchGestureTracker tracker) {
        return tracker.listener;
    }

    /**
     * If activePointerIndex is not valid for this event, the indexed read throws and the first
     * pointer's coordinate is used instead; getActiveY does the same for y.
     */
    private float getActiveX(MotionEvent ev) {
        try {
            return ev.getX(this.activePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    private float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(this.activePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

    private boolean handleTouch(MotionEvent event) {
        float x;
        float y;
        // 0 = down, 1 = up, 2 = move, 3 = cancel, 6 = secondary pointer up
        switch (event.getAction() & 255) {
            case 0:
                this.activePointerId = event.getPointerId(0);
                this.velocityTracker = VelocityTracker.obtain();
                if (this.velocityTracker != null) {
                    this.velocityTracker.addMovement(event);
                }
                // Remembers the down point; until a drag starts, the slop distance is measured
                // from here.
                this.lastX = getActiveX(event);
                this.lastY = getActiveY(event);
                this.isDragging = false;
                break;
            case 1:
                this.activePointerId = -1;
                if (this.isDragging && this.velocityTracker != null) {
                    this.lastX = getActiveX(event);
                    this.lastY = getActiveY(event);
                    this.velocityTracker.addMovement(event);
                    this.velocityTracker.computeCurrentVelocity(1000);
                    x = this.velocityTracker.getXVelocity();
                    y = this.velocityTracker.getYVelocity();
                    // The larger component decides: with x = -300, y = 50 and a minimum of 150,
                    // 300 >= 150, so onFling gets the negated velocities 300 and -50.
                    if (Math.max(Math.abs(x), Math.abs(y)) >= this.minFlingVelocity) {
                        this.listener.onFling(this.lastX, this.lastY, -x, -y);
                    }
                }
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    break;
                }
                break;
            case 2:
                x = getActiveX(event);
                y = getActiveY(event);
                float dx = x - this.lastX;
                float dy = y - this.lastY;
                if (!this.isDragging) {
                    // lastX and lastY stay put until the drag starts, so movement adds up from the
                    // down point. For example, dx = 3 and dy = 4 give 5, below a slop of 8, so
                    // there is no scroll yet. Once the slop is passed, the first onScroll carries
                    // the whole distance.
                    this.isDragging = Math.sqrt((double) ((dx * dx) + (dy * dy))) >= ((double) this.touchSlop);
                }
                if (this.isDragging) {
                    this.listener.onScroll(dx, dy);
                    this.lastX = x;
                    this.lastY = y;
                    if (this.velocityTracker != null) {
                        this.velocityTracker.addMovement(event);
                        break;
                    }
                }
                break;
            case 3:
                this.activePointerId = -1;
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            case 6:
                int pointerIndex = PointerUtils.getPointerIndex(event.getAction());
                // Another pointer takes over only when the lifted pointer was the active one: the
                // pointer at index 1, or at index 0 if index 0 went up.
                if (event.getPointerId(pointerIndex) == this.activePointerId) {
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.activePointerId = event.getPointerId(newPointerIndex);
                    // Restarting from the new pointer's position keeps the next move's delta from
                    // jumping by the distance between the fingers.
                    this.lastX = event.getX(newPointerIndex);
                    this.lastY = event.getY(newPointerIndex);
                    break;
                }
                break;
        }
        this.activePointerIndex = event.findPointerIndex(this.activePointerId != -1 ? this.activePointerId : 0);
        return true;
    }

    public boolean hasDragged() {
        return this.isDragging;
    }

    public boolean isScaling() {
        return this.scaleDetector.isInProgress();
    }

    /**
     * Scale detection runs before the single-pointer logic on every event. An
     * IllegalArgumentException from either is swallowed, and the event is always reported as
     * handled.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            this.scaleDetector.onTouchEvent(ev);
            return handleTouch(ev);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
