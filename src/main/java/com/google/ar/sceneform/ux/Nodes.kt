package com.google.ar.sceneform.ux

import com.google.ar.core.Anchor
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Renderable
import kotlin.math.min

/**
 * An annotation in the AR scene: a selectable node that hangs under its own anchor node and
 * remembers who drew it. Undo and clear take it out of the scene (it is then ignored) and redo puts
 * it back; remove takes it out for good and lets ARCore stop tracking its anchor.
 */
open class Nodes @JvmOverloads constructor(name: String, coordinator: Coordinator, renderable: Renderable? = null) :
    TransformableNode(coordinator) {

    /** Nodes that turn to face the camera every frame, such as labels. */
    interface FacingCamera

    var drawBy: String = ""
    var drawType: String = ""
    var isIgnore = false

    var anchorNode: AnchorNode? = null
        private set

    val anchor: Anchor?
        get() = anchorNode?.anchor

    /** The scale an appearing node grows to, while it grows. */
    private var appearScale: Vector3? = null
    private var appearSeconds = 0f

    init {
        setName(name)
        renderable?.let { setRenderable(it) }
    }

    open fun isClear(): Boolean = false

    /** Puts the node into the scene under a new anchor node that follows the anchor. */
    open fun attach(anchor: Anchor, scene: Scene, animate: Boolean) {
        place(AnchorNode(anchor), scene, animate)
    }

    /** Puts the node into the scene under the given anchor node. */
    @JvmOverloads
    open fun attach(anchor: AnchorNode, scene: Scene, animate: Boolean = false) {
        place(anchor, scene, animate)
    }

    private fun place(anchor: AnchorNode, scene: Scene, animate: Boolean) {
        anchorNode = anchor
        anchor.setParent(scene)
        setParent(anchor)
        isIgnore = false
        if (animate) {
            appearScale = localScale
            appearSeconds = 0f
            localScale = Vector3.zero()
        }
    }

    /** Takes the node's anchor node out of the scene; the node is ignored until it comes back. */
    open fun detach() {
        isIgnore = true
        anchorNode?.setParent(null)
    }

    open fun reAttach(scene: Scene) {
        isIgnore = false
        anchorNode?.setParent(scene)
    }

    open fun remove() {
        detach()
        if (coordinator.selectedNode === this) {
            coordinator.selectNode(null)
        }
        anchor?.detach()
        setParent(null)
    }

    override fun onUpdate(frameTime: FrameTime) {
        super.onUpdate(frameTime)
        appearScale?.let { full ->
            appearSeconds += frameTime.deltaSeconds
            val grown = min(1f, appearSeconds / APPEAR_SECONDS)
            localScale = full.scaled(grown)
            if (grown >= 1f) appearScale = null
        }
        if (this is FacingCamera) {
            val camera = scene?.camera ?: return
            worldRotation = Quaternion.lookRotation(Vector3.subtract(camera.worldPosition, worldPosition), Vector3.up())
        }
    }

    companion object {
        private const val APPEAR_SECONDS = 0.3f
    }
}

/** The vector as an array of x, y and z, as ARCore takes points. */
fun Vector3.value(): FloatArray = floatArrayOf(x, y, z)
