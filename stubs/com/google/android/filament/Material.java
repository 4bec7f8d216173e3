// Stand-in for Filament's com.google.android.filament.Material (no registry serves filament-android, a native rendering engine): a compiled material.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {

    public static class Builder {

        public Builder payload(Buffer buffer, int size) {
            return this;
        }

        public Material build(Engine engine) {
            return new Material();
        }
    }

    public MaterialInstance createInstance() {
        return new MaterialInstance("");
    }
}
