// Stand-in for a helper of Sceneform's utilities package (com.google.ar.sceneform.utilities; no registry serves Sceneform):
// an array of 2D vectors, x and y after each other.
package com.google.ar.sceneform.utilities;

public final class V2A {

    private final float[] floatArray;

    public V2A(float[] floatArray) {
        this.floatArray = floatArray;
    }

    public float[] getFloatArray() {
        return floatArray;
    }
}
