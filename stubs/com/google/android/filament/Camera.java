// Stand-in for Filament's com.google.android.filament.Camera (no registry serves filament-android, a native rendering engine): the camera a view draws from.
package com.google.android.filament;

public class Camera {

    public enum Fov {
        VERTICAL
    }

    public void setExposure(float aperture, float shutterSpeed, float sensitivity) {
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) {
    }

    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
    }
}
