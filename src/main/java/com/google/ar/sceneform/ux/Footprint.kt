package com.google.ar.sceneform.ux

import android.content.Context
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable

/**
 * A Sceneform node that displays a grey circle below each object to help the user visualize where
 * each object is.
 *
 *
 * The footprint will be a child of any nodes that are selected.
 *
 */
class Footprint @JvmOverloads constructor(context: Context) : SelectionVisualizer {
    private val node: Node

    /**
     * Marker for nodes that never receive a footprint; both visual methods return early for them.
     */
    interface Invisible

    override fun removeSelectionVisual(node: BaseTransformableNode) {
        if (node is Invisible) {
            return
        }
        this.node.setParent(null)
    }

    override fun applySelectionVisual(node: BaseTransformableNode) {
        if (node is Invisible) {
            return
        }
        // A single shared node, so attaching it here moves it off the previous selection.
        this.node.setParent(node)
    }

    init {
        node = Node()
        // The model loads asynchronously; until it completes the node has no renderable and shows
        // nothing.
        ModelRenderable.builder()
                .setSource(context, R.raw.sceneform_footprint)
                .build()
                .thenAccept { renderable: ModelRenderable ->
                    renderable.collisionShape = null
                    node.renderable = renderable
                    node.localScale = Vector3(4.0f, 4.0f, 4.0f)
                }
    }

    var isEnabled: Boolean
        get() = node.isEnabled
        set(enabled) {
            node.isEnabled = enabled
        }
}
