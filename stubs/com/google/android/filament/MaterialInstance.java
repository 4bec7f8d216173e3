// Stand-in for Filament's com.google.android.filament.MaterialInstance (no registry serves filament-android, a native rendering engine): a material with its
// parameters; nothing is drawn with them.
package com.google.android.filament;

public class MaterialInstance {

    public enum FloatElement {
        FLOAT4
    }

    private final String name;

    public MaterialInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setParameter(String name, Texture texture, TextureSampler sampler) {
    }

    public void setParameter(String name, FloatElement type, float[] values, int offset, int count) {
    }

    public void setParameter(String name, float x, float y, float z, float w) {
    }
}
