package app.gesture;

/**
 * Receives scroll deltas, a scale factor with its focus point, and a fling's position with negated
 * velocity.
 */
interface GestureListener {
    void onFling(float f, float f2, float f3, float f4);

    void onScale(float f, float f2, float f3);

    void onScroll(float f, float f2);
}
