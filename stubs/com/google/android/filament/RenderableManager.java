// Stand-in for Filament's com.google.android.filament.RenderableManager (no registry serves filament-android, a native rendering engine): builds renderables.
package com.google.android.filament;

public class RenderableManager {

    public enum PrimitiveType {
        TRIANGLES
    }

    public static class Builder {

        public Builder(int count) {
        }

        public Builder castShadows(boolean enabled) {
            return this;
        }

        public Builder receiveShadows(boolean enabled) {
            return this;
        }

        public Builder culling(boolean enabled) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices) {
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            return this;
        }

        public void build(Engine engine, int entity) {
        }
    }
}
