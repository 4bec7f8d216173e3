// Stand-in for Sceneform's com.google.ar.sceneform.FrameTime (no registry serves Sceneform, a 3D engine): the time of a frame.
package com.google.ar.sceneform;

public class FrameTime {

    private final float startSeconds;
    private final float deltaSeconds;

    public FrameTime(float startSeconds, float deltaSeconds) {
        this.startSeconds = startSeconds;
        this.deltaSeconds = deltaSeconds;
    }

    public float getStartSeconds() {
        return startSeconds;
    }

    /** The seconds since the frame before. */
    public float getDeltaSeconds() {
        return deltaSeconds;
    }
}
