// Stand-in for Filament's com.google.android.filament.TextureSampler (no registry serves filament-android, a native rendering engine): how a texture is sampled.
package com.google.android.filament;

public class TextureSampler {

    public enum MinFilter {
        LINEAR
    }

    public enum MagFilter {
        LINEAR
    }

    public enum WrapMode {
        CLAMP_TO_EDGE
    }

    public TextureSampler(MinFilter min, MagFilter mag, WrapMode wrap) {
    }
}
