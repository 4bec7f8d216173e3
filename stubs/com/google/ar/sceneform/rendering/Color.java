// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Color (no registry serves Sceneform, a 3D engine): a colour with float channels.
package com.google.ar.sceneform.rendering;

public class Color {

    public float r;
    public float g;
    public float b;
    public float a;

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** From an Android ARGB colour int. */
    public Color(int argb) {
        this(android.graphics.Color.red(argb) / 255f, android.graphics.Color.green(argb) / 255f,
                android.graphics.Color.blue(argb) / 255f, android.graphics.Color.alpha(argb) / 255f);
    }
}
