// Stand-in for Filament's com.google.android.filament.Viewport (no registry serves filament-android, a native rendering engine): the drawn rectangle.
package com.google.android.filament;

public class Viewport {

    public final int left;
    public final int bottom;
    public final int width;
    public final int height;

    public Viewport(int left, int bottom, int width, int height) {
        this.left = left;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
    }
}
