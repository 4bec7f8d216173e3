// Stand-in for a helper of Sceneform's utilities package (com.google.ar.sceneform.utilities; no registry serves Sceneform):
// the vertices (clip-space positions and texture coordinates) and triangles of a mesh.
package com.google.ar.sceneform.utilities;

public final class ModelBuffers {

    private final V2A clipPosition;
    private final V2A uvs;
    private final short[] triangleIndices;

    public ModelBuffers(V2A clipPosition, V2A uvs, short[] triangleIndices) {
        this.clipPosition = clipPosition;
        this.uvs = uvs;
        this.triangleIndices = triangleIndices;
    }

    public V2A getClipPosition() {
        return clipPosition;
    }

    public V2A getUvs() {
        return uvs;
    }

    public short[] getTriangleIndices() {
        return triangleIndices;
    }
}
