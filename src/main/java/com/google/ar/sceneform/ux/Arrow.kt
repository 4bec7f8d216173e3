/*
 * Shows a small glTF arrow model and keeps a companion index node, which may be a Label, on the
 * same anchor, position and rotation. Each attach path parents the index under the anchor node and
 * copies this node's transform onto it. When isShowLable is false, the index is parented but
 * marked ignored, and under Vulkan its renderable is cleared. Detach, reAttach and remove reach
 * the index and listener only while the label is shown. Each frame, an arrow placed on a non-plane
 * hit casts a ray toward the camera and, once it finds a plane, moves its anchor there.
 */
package com.google.ar.sceneform.ux

import android.content.Context
import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.MathHelper
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.MaterialProperties
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.utilities.getTheBestHitResult
import kotlin.math.abs

class Arrow: MaterialNode {

    /**
     * The model loads asynchronously, so renderable stays null and listener.onCreate is not called
     * until the build future completes.
     */
    constructor(context: Context, properties: MaterialProperties, coordinator: Coordinator, listener: OnRenderableCreate) :
            super("Arrow", properties,coordinator){
        val model = ModelRenderable.builder()
        model.setSource(context.applicationContext, R.raw.arrownew)
        model.setIsFilamentGltf(true).build()
            .thenAccept {
                this.renderable = it
                listener.onCreate(this)
            }
        // A uniform 0.03 scale shrinks the model to 3% of its authored size.
        setLocalScale(Vector3(0.03f, 0.03f, 0.03f))
        this.listener = listener
    }

    fun setChildIndex(index: Nodes) {
        this.index = index
    }

    /**
     * The companion node that follows this arrow's anchor and transform; every use is null-safe,
     * so the arrow works without one.
     */
    var index: Nodes?=null
    /**
     * Kept so onUpdate can tell whether the placement is on a Plane; it is replaced with the plane
     * hit once one is found.
     */
    var hitResult: HitResult? = null
    val listener: OnRenderableCreate

    /**
     * Stores the hit before anchoring so that onUpdate can refine a placement that is not on a
     * plane.
     */
    fun attach(hitResult: HitResult, scene: Scene, animate: Boolean) {
        this.hitResult = hitResult
        super.attach(hitResult.createAnchor(), scene, animate)
        val arScene = scene.view
        if (arScene is ArSceneView) {
            // Hidden label: the index is still parented so that it moves with the anchor, but it
            // is ignored and returns before being added as a child.
            if (!isShowLable) {
                index?.setParent(anchorNode)
                if (arScene.isUseVulkanRendering) {
                    index?.setRenderable(null)
                }
                index?.isIgnore = true
                return
            }
            index?.let { index ->
                index.setParent(anchorNode)
                // Only under Vulkan is a Label told to use its renderable according to the label
                // flag.
                if (arScene.isUseVulkanRendering) {
                    (index as? Label)?.apply {
                        useRenderable(isShowLable)
                    }
                }
                anchorNode?.addChild(this)
                anchorNode?.addChild(index)
                // The index starts at this node's local pose, and later setLocalPosition and
                // setLocalRotation calls keep it there.
                index.localPosition = localPosition
                index.localRotation = localRotation
            }
        }
    }

    /**
     * Same flow as the hit-result attach, but it stores no hit and does not switch a Label's
     * renderable under Vulkan.
     */
    override fun attach(anchor: Anchor, scene: Scene, animate: Boolean) {
        super.attach(anchor, scene, animate)
        val arScene = scene.view
        if (arScene is ArSceneView) {
            if (!isShowLable) {
                index?.setParent(anchorNode)
                if (arScene.isUseVulkanRendering) {
                    index?.setRenderable(null)
                }
                index?.isIgnore = true
                return
            }
            index?.let { index ->
                index.setParent(anchorNode)
                anchorNode?.addChild(this)
                anchorNode?.addChild(index)
                index.localPosition = localPosition
                index.localRotation = localRotation
            }
        }
    }
    override fun attach(anchor: AnchorNode, scene: Scene, animate: Boolean) {//贴子节点时候起效果
        super.attach(anchor, scene, animate)
        if (!isShowLable) return
        // The index is attached to the same anchor node with the same animate flag.
        index?.attach(anchor, scene, animate)
    }

    /**
     * The listener hears about the detach only when the label is shown, and the index is then
     * unparented.
     */
    override fun detach() {
        super.detach()
        if (!isShowLable) return
        listener.onAttachChanged(this)
        index?.setParent(null)
    }

    /**
     * Unlike detach, this unparents the index whatever the label flag is.
     */
    fun detachChild() {
        index?.setParent(null)
    }
    override fun reAttach(scene: Scene) {
        super.reAttach(scene)
        if (!isShowLable) return
        listener.onAttachChanged(this)
        index?.setParent(anchorNode)
    }

    /**
     * The Vulkan check reads index.scene after setParent, so it sees the scene of the new parent.
     */
    fun reAttachChild() {
        index?.let { index->
            index.setParent(anchorNode)
            val arScene = index.scene?.view
            if (arScene is ArSceneView) {

                if (arScene.isUseVulkanRendering) {
                    (index as? Label)?.apply {
                        useRenderable(isShowLable)
                    }
                }
            }
            index.localPosition = localPosition
            index.localRotation = localRotation
        }
    }

    //是否显示标签
    private var isShowLable = false

    /**
     * Keeps the index's isIgnore flag as the inverse of the label flag.
     */
    fun setShowLableIndex(isShowLable: Boolean) {
        this.isShowLable = isShowLable
        index?.isIgnore = !isShowLable
    }

    override fun remove() {
        super.remove()
        if (!isShowLable) return
        index?.remove()
    }

    // Keeps the child index node in sync with this node's transform
    override fun setLocalPosition(position: Vector3?) {
        super.setLocalPosition(position)
        index?.localPosition = position
    }

    /**
     * Mirrors setLocalPosition so the index keeps the same rotation.
     */
    override fun setLocalRotation(rotation: Quaternion?) {
        super.setLocalRotation(rotation)
        index?.localRotation = rotation
    }

    //更新
    override fun onUpdate(frameTime: FrameTime) {
        super.onUpdate(frameTime)
        hitResult?.apply {
            // Because apply is inline, this return leaves onUpdate: a placement on a plane is
            // never refined.
            if (trackable is Plane) return
            scene?.let { currentScene ->
                val arSceneView = currentScene.view as ArSceneView
                arSceneView.arFrame?.run {
                    val cameraPose = camera.displayOrientedPose
                    val cameraPosition = Vector3(cameraPose.tx(), cameraPose.ty(), cameraPose.tz())
                    // The ray starts at the node's world position and points toward the camera,
                    // (camera minus node).
                    getTheBestHitResult(this.hitTest(worldPosition.value(), 0, Vector3.subtract(cameraPosition, worldPosition).value(), 0), camera)?.apply {
                        // A hit that is not on a plane leaves onUpdate, so the search runs again
                        // next frame.
                        if (trackable !is Plane) return
                        val anchor = this.createAnchor()
                        val pose = anchor.pose
                        var nodePos: Vector3? = Vector3(pose.tx(), pose.ty(), pose.tz())
                        // The anchor pose is converted into the parent's local space so it can be
                        // blended with localPosition.
                        nodePos = this@Arrow.parent?.worldToLocalPoint(nodePos)
                        // The blend factor is deltaSeconds times 12, clamped to the range 0 to 1.
                        // At 60 fps (about 0.0167 s) the node moves about 20% of the way; any
                        // frame of 1/12 s or longer jumps straight to the target.
                        var v = Vector3.lerp(
                            localPosition,
                            nodePos,
                            MathHelper.clamp(frameTime.deltaSeconds * 12f, 0f, 1f)
                        )
                        // Within 0.01 of the target, the node snaps to it.
                        v = if (abs(Vector3.subtract(nodePos, v).length()) > 0.01f) {
                            v
                        } else {
                            nodePos
                        }
                        // Storing the plane hit makes later frames return at the Plane check. The
                        // old anchor is detached and the parent AnchorNode takes the new one.
                        this@Arrow.hitResult = this
                        this@Arrow.anchor?.detach()
                        (this@Arrow.parent as AnchorNode).anchor = anchor
                        localPosition = v
                    }
                }
            }
        }
    }
}
