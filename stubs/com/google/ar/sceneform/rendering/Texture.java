// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Texture (no registry serves Sceneform, a 3D engine): a texture from the app's
// resources; nothing is drawn with it.
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public class Texture {

    private final int resourceId;

    Texture(int resourceId) {
        this.resourceId = resourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private int resourceId;

        public Builder setSource(Context context, int resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public CompletableFuture<Texture> build() {
            return CompletableFuture.completedFuture(new Texture(resourceId));
        }
    }
}
