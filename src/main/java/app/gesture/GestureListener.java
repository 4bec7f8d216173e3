/*
 * Callbacks for scroll deltas, pinch scale with its focus, and fling velocities.
 */
package app.gesture;

interface GestureListener {
    void onFling(float x, float y, float velocityX, float velocityY);

    void onScale(float scale, float focusX, float focusY);

    void onScroll(float dx, float dy);
}
