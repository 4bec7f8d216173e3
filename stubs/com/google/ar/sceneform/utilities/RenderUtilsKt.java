// Stand-in for a helper of Sceneform's utilities package (com.google.ar.sceneform.utilities; no registry serves Sceneform):
// the mesh that covers the whole screen.
package com.google.ar.sceneform.utilities;

public final class RenderUtilsKt {

    private RenderUtilsKt() {
    }

    /** Two triangles over clip space (-1..1), with texture coordinates 0..1 and v up. */
    public static ModelBuffers tessellation() {
        return new ModelBuffers(
                new V2A(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}),
                new V2A(new float[] {0, 0, 1, 0, 0, 1, 1, 1}),
                new short[] {0, 1, 2, 2, 1, 3});
    }
}
