// Stand-in for Filament's com.google.android.filament.Texture (no registry serves filament-android, a native rendering engine): a texture.
package com.google.android.filament;

public class Texture {

    public enum Sampler {
        SAMPLER_EXTERNAL
    }

    public enum InternalFormat {
        RGB8
    }

    public static class Builder {

        public Builder sampler(Sampler sampler) {
            return this;
        }

        public Builder format(InternalFormat format) {
            return this;
        }

        public Texture build(Engine engine) {
            return new Texture();
        }
    }

    public void setExternalStream(Engine engine, Stream stream) {
    }
}
