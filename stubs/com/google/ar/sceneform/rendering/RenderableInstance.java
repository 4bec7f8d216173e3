// Stand-in for Sceneform's com.google.ar.sceneform.rendering.RenderableInstance (no registry serves Sceneform, a 3D engine): a renderable as
// one node shows it, with the Filament asset behind it.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.gltfio.FilamentAsset;

public class RenderableInstance {

    private final Renderable renderable;
    private final FilamentAsset filamentAsset = new FilamentAsset();

    public RenderableInstance(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public FilamentAsset getFilamentAsset() {
        return filamentAsset;
    }
}
