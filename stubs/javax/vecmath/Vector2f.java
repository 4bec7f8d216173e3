// Stand-in for javax.vecmath.Vector2f. The served vecmath library has this class but not the rotations the
// code calls on it (landscape, reverseLandscape, rotateAround), so this class replaces it: the vecmath
// members the code uses plus those rotations of a point inside a view.
package javax.vecmath;

public class Vector2f {

    public float x;
    public float y;

    public Vector2f() {
    }

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2f(Vector2f other) {
        this(other.x, other.y);
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Sets this vector to a - b. */
    public final void sub(Vector2f a, Vector2f b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    /** Sets this vector to (1 - alpha) * a + alpha * b. */
    public final void interpolate(Vector2f a, Vector2f b, float alpha) {
        x = (1 - alpha) * a.x + alpha * b.x;
        y = (1 - alpha) * a.y + alpha * b.y;
    }

    /**
     * Turns a point of a frame of size (size.x, size.y) by 90 degrees, into the frame of size (size.y, size.x)
     * that the turned view shows: (x, y) becomes (size.y - y, x).
     */
    public final void landscape(Vector2f size) {
        float oldX = x;
        x = size.y - y;
        y = oldX;
    }

    /** The turn by 270 degrees, the inverse of landscape: (x, y) becomes (y, size.x - x). */
    public final void reverseLandscape(Vector2f size) {
        float oldX = x;
        x = y;
        y = size.x - oldX;
    }

    /** Turns this point about center by the given angle in degrees, in the direction landscape turns. */
    public final void rotateAround(Vector2f center, int degrees) {
        double angle = Math.toRadians(degrees);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float dx = x - center.x;
        float dy = y - center.y;
        x = center.x + dx * cos - dy * sin;
        y = center.y + dx * sin + dy * cos;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
