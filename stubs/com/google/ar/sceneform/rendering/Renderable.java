// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable (no registry serves Sceneform, a 3D engine): something a node shows,
// with its material and shadow settings; nothing is drawn.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.CollisionShape;

public abstract class Renderable {

    private Material material;
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;
    private CollisionShape collisionShape;

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    public CollisionShape getCollisionShape() {
        return collisionShape;
    }

    public void setCollisionShape(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }
}
