package com.google.ar.sceneform.ux

import com.google.ar.sceneform.rendering.MaterialProperties
import com.google.ar.sceneform.rendering.Renderable

/**
 * An annotation whose renderable's material takes the node's material properties.
 */
open class MaterialNode(name: String, val properties: MaterialProperties, coordinator: Coordinator) :
    Nodes(name, coordinator) {

    override fun setRenderable(renderable: Renderable?) {
        super.setRenderable(renderable)
        properties.update(renderable?.material)
    }
}
