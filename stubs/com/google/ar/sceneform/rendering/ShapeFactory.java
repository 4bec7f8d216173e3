// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ShapeFactory (no registry serves Sceneform, a 3D engine): shapes with a material.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public final class ShapeFactory {

    private ShapeFactory() {
    }

    public static ModelRenderable makeCube(Vector3 size, Vector3 center, Material material) {
        ModelRenderable cube = new ModelRenderable();
        cube.setMaterial(material);
        return cube;
    }

    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        ModelRenderable cylinder = new ModelRenderable();
        cylinder.setMaterial(material);
        return cylinder;
    }
}
