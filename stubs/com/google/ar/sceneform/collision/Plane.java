// Stand-in for Sceneform's com.google.ar.sceneform.collision.Plane (no registry serves Sceneform, a 3D engine): the real an infinite plane and
// where a ray meets it.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Plane {

    private final Vector3 center;
    private final Vector3 normal;

    public Plane(Vector3 center, Vector3 normal) {
        this.center = new Vector3(center);
        this.normal = normal.normalized();
    }

    /** True when the ray meets the plane in front of its origin; the hit gets the point and distance. */
    public boolean rayIntersection(Ray ray, RayHit result) {
        Vector3 direction = ray.getDirection();
        float facing = Vector3.dot(normal, direction);
        if (Math.abs(facing) < 1e-6f) {
            return false;
        }
        float distance = Vector3.dot(Vector3.subtract(center, ray.getOrigin()), normal) / facing;
        if (distance < 0) {
            return false;
        }
        result.setDistance(distance);
        result.setPoint(ray.getPoint(distance));
        return true;
    }
}
