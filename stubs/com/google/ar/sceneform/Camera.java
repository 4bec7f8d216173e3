// Stand-in for Sceneform's com.google.ar.sceneform.Camera (no registry serves Sceneform, a 3D engine): the scene's camera, a node with a
// perspective projection (60 degrees high until ARCore gives its own), which turns screen points into rays.
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class Camera extends Node {

    private final Scene scene;
    private float verticalFovDegrees = 60;

    Camera(Scene scene) {
        this.scene = scene;
        setName("Camera");
    }

    void setVerticalFovDegrees(float degrees) {
        verticalFovDegrees = degrees;
    }

    /** The ray from the camera through that pixel of the scene's view. */
    public Ray screenPointToRay(float x, float y) {
        SceneView view = scene.getView();
        float width = view == null || view.getWidth() == 0 ? 1 : view.getWidth();
        float height = view == null || view.getHeight() == 0 ? 1 : view.getHeight();
        float tan = (float) Math.tan(Math.toRadians(verticalFovDegrees) / 2);
        float ndcX = 2 * x / width - 1;
        float ndcY = 1 - 2 * y / height;
        Vector3 direction = new Vector3(ndcX * tan * width / height, ndcY * tan, -1);
        Quaternion rotation = getWorldRotation();
        return new Ray(getWorldPosition(), Quaternion.rotateVector(rotation, direction));
    }
}
