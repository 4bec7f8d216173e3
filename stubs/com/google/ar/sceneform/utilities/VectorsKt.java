// Stand-in for a helper of Sceneform's utilities package (com.google.ar.sceneform.utilities; no registry serves Sceneform):
// 4x4 matrix operations on M4 (column-major), done in place as android.opengl.Matrix does them.
package com.google.ar.sceneform.utilities;

import android.opengl.Matrix;

public final class VectorsKt {

    private VectorsKt() {
    }

    public static M4 m4Identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return new M4(m);
    }

    public static void translate(M4 m, float x, float y, float z) {
        Matrix.translateM(m.getFloatArray(), 0, x, y, z);
    }

    /** Rotates by angleDegrees about the axis (x, y, z); a zero angle leaves m as it is. */
    public static void rotate(M4 m, float angleDegrees, float x, float y, float z) {
        if (angleDegrees != 0) {
            Matrix.rotateM(m.getFloatArray(), 0, angleDegrees, x, y, z);
        }
    }

    /** The number of vectors in the array. */
    public static int count(V2A vectors) {
        return vectors.getFloatArray().length / 2;
    }
}
