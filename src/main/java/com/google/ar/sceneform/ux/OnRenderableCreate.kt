package com.google.ar.sceneform.ux

/**
 * Told when a node's renderable is ready, and when the node leaves or comes back into the scene.
 */
interface OnRenderableCreate {
    fun onCreate(sender: Nodes)

    fun onAttachChanged(nodes: Nodes)
}
