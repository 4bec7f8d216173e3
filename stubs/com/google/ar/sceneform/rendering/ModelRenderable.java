// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ModelRenderable (no registry serves Sceneform, a 3D engine): a 3D model or shape;
// models are not loaded, so a built model has no geometry.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {

    ModelRenderable() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder setSource(Context context, int resourceId) {
            return this;
        }

        public Builder setSource(Context context, android.net.Uri sourceUri) {
            return this;
        }

        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            return CompletableFuture.completedFuture(new ModelRenderable());
        }
    }
}
