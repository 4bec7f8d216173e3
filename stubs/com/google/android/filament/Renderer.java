// Stand-in for Filament's com.google.android.filament.Renderer (no registry serves filament-android, a native rendering engine): frames begin and end, and
// nothing is drawn.
package com.google.android.filament;

public class Renderer {

    public static class ClearOptions {
        public float[] clearColor = new float[4];
    }

    public void setClearOptions(ClearOptions options) {
    }

    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        return true;
    }

    public void render(View view) {
    }

    public void endFrame() {
    }
}
