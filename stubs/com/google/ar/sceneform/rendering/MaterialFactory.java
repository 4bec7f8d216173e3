// Stand-in for Sceneform's com.google.ar.sceneform.rendering.MaterialFactory (no registry serves Sceneform, a 3D engine): plain materials
// of a colour or a texture, under Sceneform's parameter names "color" and "texture".
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {

    public static final String MATERIAL_COLOR = "color";
    public static final String MATERIAL_TEXTURE = "texture";

    private MaterialFactory() {
    }

    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        Material material = new Material();
        material.setFloat4(MATERIAL_COLOR, color);
        return CompletableFuture.completedFuture(material);
    }

    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        return makeOpaqueWithColor(context, color);
    }

    public static CompletableFuture<Material> makeTransparentWithTexture(Context context, Texture texture) {
        Material material = new Material();
        material.setTexture(MATERIAL_TEXTURE, texture);
        return CompletableFuture.completedFuture(material);
    }
}
