// Stand-in for Sceneform's com.google.ar.sceneform.collision.RayHit (no registry serves Sceneform, a 3D engine): the real where a ray hit.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class RayHit {

    private float distance = Float.MAX_VALUE;
    private final Vector3 point = new Vector3();

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public Vector3 getPoint() {
        return new Vector3(point);
    }

    public void setPoint(Vector3 point) {
        this.point.set(point);
    }
}
