/*
 * Holds three float angles, one per axis, that can be set one at a time or together, or summed
 * with those of another instance.
 */
package org.webrtc.ar.core.common.helpers;

public class Angles {

    private float mAngleX;
    private float mAngleY;
    private float mAngleZ;

    /**
     * Starts every axis at zero, so adding other instances to it produces their plain sum.
     */
    public Angles() {
        this.mAngleX = 0.0f;
        this.mAngleY = 0.0f;
        this.mAngleZ = 0.0f;
    }

    public Angles(float angleX, float angleY, float angleZ) {
        this.mAngleX = angleX;
        this.mAngleY = angleY;
        this.mAngleZ = angleZ;
    }

    /**
     * Adds each axis of the argument to this instance in place and only reads the argument, so a
     * running total can be built by calling this repeatedly.
     */
    public void add(Angles angles){
        this.mAngleX += angles.getAngleX();
        this.mAngleY += angles.getAngleY();
        this.mAngleZ += angles.getAngleZ();
    }

    public float getAngleX() {
        return this.mAngleX;
    }

    public float getAngleY() {
        return this.mAngleY;
    }

    public float getAngleZ() {
        return this.mAngleZ;
    }

    public void setAngleX(float angleX) {
        this.mAngleX = angleX;
    }

    public void setAngleY(float angleY) {
        this.mAngleY = angleY;
    }

    public void setAngleZ(float angleZ) {
        this.mAngleZ = angleZ;
    }

    public void setAngles(float angleX, float angleY, float angleZ) {
        this.mAngleX = angleX;
        this.mAngleY = angleY;
        this.mAngleZ = angleZ;
    }

    /**
     * Copies the three primitive values, so later changes to the argument do not reach this
     * instance.
     */
    public void setAngles(Angles angles) {
        this.mAngleX = angles.getAngleX();
        this.mAngleY = angles.getAngleY();
        this.mAngleZ = angles.getAngleZ();
    }
}
