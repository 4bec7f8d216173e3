// Stand-in for a helper of Sceneform's utilities package (com.google.ar.sceneform.utilities; no registry serves Sceneform):
// a 4x4 matrix, column-major, as Filament takes it.
package com.google.ar.sceneform.utilities;

public final class M4 {

    private final float[] floatArray;

    public M4(float[] floatArray) {
        this.floatArray = floatArray;
    }

    public float[] getFloatArray() {
        return floatArray;
    }
}
