package com.google.ar.sceneform.ux

import android.content.Context
import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult

/**
 * Routes touches on the AR scene: while node selection is on, a tap selects the annotation it
 * hits (or clears the selection when it hits none) and the footprint moves under it; otherwise the
 * touch goes on to the drawing tools.
 */
class Coordinator(
    context: Context,
    private val touchListener: (MotionEvent) -> Unit,
    private val nodesChangedListener: (Nodes?, Nodes?) -> Unit,
    private val nodeSelectedListener: (Nodes?) -> Unit
) {
    val selectionVisualizer = Footprint(context)

    var selectedNode: BaseTransformableNode? = null
        private set

    /** Leaving selection mode clears the selection. */
    var useSelectNode = false
        set(value) {
            field = value
            if (!value) selectNode(null)
        }

    /**
     * Selects the node, or none; the listeners hear of the change with the node left and the node
     * selected.
     */
    fun selectNode(node: BaseTransformableNode?) {
        val previous = selectedNode
        if (previous === node) return
        previous?.let { selectionVisualizer.removeSelectionVisual(it) }
        selectedNode = node
        node?.let { selectionVisualizer.applySelectionVisual(it) }
        nodesChangedListener(previous as? Nodes, node as? Nodes)
        nodeSelectedListener(node as? Nodes)
    }

    fun onTouch(hitTestResult: HitTestResult, motionEvent: MotionEvent) {
        if (!useSelectNode) {
            touchListener(motionEvent)
            return
        }
        if (motionEvent.actionMasked != MotionEvent.ACTION_UP) return
        var node = hitTestResult.node
        while (node != null && node !is Nodes) {
            node = node.parent
        }
        selectNode(node as Nodes?)
    }
}
