// Stand-in for Filament's com.google.android.filament.View (no registry serves filament-android, a native rendering engine): what a camera shows of a scene.
package com.google.android.filament;

public class View {

    public void setCamera(Camera camera) {
    }

    public void setScene(Scene scene) {
    }

    public void setPostProcessingEnabled(boolean enabled) {
    }

    public void setViewport(Viewport viewport) {
    }
}
