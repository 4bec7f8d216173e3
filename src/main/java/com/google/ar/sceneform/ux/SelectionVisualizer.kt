package com.google.ar.sceneform.ux

/**
 * Shows which node is selected: the coordinator applies the visual to the node it selects and
 * removes it from the node it leaves.
 */
interface SelectionVisualizer {
    fun applySelectionVisual(node: BaseTransformableNode)

    fun removeSelectionVisual(node: BaseTransformableNode)
}
