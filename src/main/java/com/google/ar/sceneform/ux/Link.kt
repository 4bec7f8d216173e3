package com.google.ar.sceneform.ux

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.ar.sceneform.rendering.ModelRenderable

/**
 * A custom 3D model, loaded from the link the user gave, placed as an annotation.
 */
class Link(context: Context, val uri: Uri, coordinator: Coordinator) : Nodes("Link", coordinator) {

    init {
        ModelRenderable.builder()
            .setSource(context.applicationContext, uri)
            .setIsFilamentGltf(true)
            .build()
            .thenAccept { renderable = it }
            .exceptionally {
                Log.e("Link", "cannot load the model at $uri", it)
                null
            }
    }
}
