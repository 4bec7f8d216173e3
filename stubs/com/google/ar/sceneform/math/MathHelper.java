// Stand-in for Sceneform's com.google.ar.sceneform.math.MathHelper (no registry serves Sceneform, a 3D engine): the real helpers.
package com.google.ar.sceneform.math;

public final class MathHelper {

    private MathHelper() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
