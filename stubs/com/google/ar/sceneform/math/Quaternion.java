// Stand-in for Sceneform's com.google.ar.sceneform.math.Quaternion (no registry serves Sceneform, a 3D engine): the real rotation math.
package com.google.ar.sceneform.math;

public class Quaternion {

    public float x;
    public float y;
    public float z;
    public float w = 1;

    /** The identity: no rotation. */
    public Quaternion() {
    }

    /** The given components, normalized. */
    public Quaternion(float x, float y, float z, float w) {
        set(x, y, z, w);
        normalize();
    }

    /** The rotation by angleDegrees about axis. */
    public Quaternion(Vector3 axis, float angleDegrees) {
        Vector3 a = axis.normalized();
        double half = Math.toRadians(angleDegrees) / 2;
        float sin = (float) Math.sin(half);
        set(a.x * sin, a.y * sin, a.z * sin, (float) Math.cos(half));
    }

    public Quaternion(Quaternion q) {
        set(q.x, q.y, q.z, q.w);
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    private void normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (length < 1e-9f) {
            set(0, 0, 0, 1);
        } else {
            set(x / length, y / length, z / length, w / length);
        }
    }

    public Quaternion normalized() {
        Quaternion q = new Quaternion(this);
        q.normalize();
        return q;
    }

    /** The inverse rotation (the conjugate of a unit quaternion). */
    public Quaternion inverted() {
        return new Quaternion(-x, -y, -z, w);
    }

    public static Quaternion identity() {
        return new Quaternion();
    }

    /** a * b: the rotation b, then a. */
    public static Quaternion multiply(Quaternion a, Quaternion b) {
        Quaternion q = new Quaternion();
        q.set(a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
        return q;
    }

    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        // v + 2w(u x v) + 2u x (u x v), u = (x, y, z)
        Vector3 u = new Vector3(q.x, q.y, q.z);
        Vector3 t = Vector3.cross(u, v).scaled(2);
        return Vector3.add(Vector3.add(v, t.scaled(q.w)), Vector3.cross(u, t));
    }

    /** The rotation that turns forward (-z) to the direction and up (+y) towards upDirection. */
    public static Quaternion lookRotation(Vector3 forwardInWorld, Vector3 desiredUpInWorld) {
        Vector3 back = forwardInWorld.normalized().negated();
        Vector3 right = Vector3.cross(desiredUpInWorld, back).normalized();
        Vector3 up = Vector3.cross(back, right);
        // columns right, up, back form the rotation matrix
        float m00 = right.x, m01 = up.x, m02 = back.x;
        float m10 = right.y, m11 = up.y, m12 = back.y;
        float m20 = right.z, m21 = up.z, m22 = back.z;
        float trace = m00 + m11 + m22;
        Quaternion q = new Quaternion();
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1) * 2;
            q.set((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, s / 4);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            q.set(s / 4, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            q.set((m01 + m10) / s, s / 4, (m12 + m21) / s, (m02 - m20) / s);
        } else {
            float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
            q.set((m02 + m20) / s, (m12 + m21) / s, s / 4, (m10 - m01) / s);
        }
        q.normalize();
        return q;
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
    }
}
