// Stand-in for Sceneform's com.google.ar.sceneform.math.Matrix (no registry serves Sceneform, a 3D engine): the real a 4x4 matrix, column-major.
package com.google.ar.sceneform.math;

public class Matrix {

    public final float[] data = new float[16];

    /** The identity. */
    public Matrix() {
        data[0] = data[5] = data[10] = data[15] = 1;
    }
}
