/*
 * Lets the user measure distances in an AR scene: a cursor node follows the hit under the view
 * centre each frame, and each placed point either opens or closes a segment. Measuring is a thin
 * façade. It looks up the first Measuring.Node in the scene and forwards calls to it, so
 * initAndApplyTo must run first, because it sets the lateinit view. Node loads its renderables
 * asynchronously in init. After that, addPoint creates point, line and label nodes, while onUpdate
 * stretches the open line and its label to the cursor. reset removes what addPoint created and
 * zeroes the accumulated length.
 */
package com.google.ar.sceneform.ux

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.ar.core.DepthPoint
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.Plane
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.MaterialProperties
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.utilities.getTheBestHitResult
import com.google.ar.sceneform.utilities.rotation
import com.google.ar.sceneform.utilities.translation
import java.util.Locale

/**
 * Adds measuring points, lines and distance labels to an [ArSceneView].
 */
class Measuring {

    /**
     * Set by initAndApplyTo and read by every other method, so calling any of them first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var arSceneView: ArSceneView

    /** Adds a measuring point at the cursor position */
    fun addPoint(): TransformableNode? {
        // Looks the cursor node up on each call instead of caching it, and returns null when
        // initAndApplyTo has attached none.
        val node = arSceneView.scene.findInHierarchy { it is Node } as Node?
        return node?.addPoint()
    }

    /**
     * Attaches a measuring [Node] to the scene of the given view if none is there yet.
     */
    fun initAndApplyTo(arSceneView: ArSceneView, coordinator: Coordinator) {
        this.arSceneView = arSceneView
        // Guards against attaching a second cursor node when called again for a scene that already
        // has one.
        if (arSceneView.scene.findInHierarchy { it is Node } == null) {
            Node(arSceneView.context, arSceneView, coordinator).setParent(arSceneView.scene)
        }
    }

    /**
     * Returns null rather than false when no cursor node is attached, so callers can tell the two
     * cases apart.
     */
    fun isEnabled(): Boolean? {
        val node = arSceneView.scene.findInHierarchy { it is Node } as Node?
        return node?.isEnabled
    }

    fun reset() {
        val node = arSceneView.scene.findInHierarchy { it is Node } as Node?
        node?.reset()
    }

    /**
     * Does nothing when no cursor node is attached.
     */
    fun setEnabled(enabled: Boolean) {
        val node = arSceneView.scene.findInHierarchy { it is Node } as Node?
        node?.isEnabled = enabled
    }

    /** toggle visible or invisible */
    fun toggle() {
        // Flips the cursor's enabled state, and does nothing when the lookup finds no node.
        val node = arSceneView.scene.findInHierarchy { it is Node } as Node?
        if (node != null) node.isEnabled = !node.isEnabled
    }

    /**
     * Cursor node that follows the hit in the center of the view and draws the measuring lines
     * and distance labels.
     */
    class Node(
        val context: Context,
        val arSceneView: ArSceneView,
        val coordinator: Coordinator
    ) :
        com.google.ar.sceneform.Node() {
        /**
         * Material properties that properties() applies to the cursor's current renderable.
         */
        private var properties =
            MaterialProperties()

        /**
         * Layout renderable loaded in init and reused by initTextBoxes when isFirst is false,
         * which throws if the load has not yet completed.
         */
        private lateinit var viewRenderable: ViewRenderable
        /**
         * Small white disc (radius 0.008 m, height 0.0003 m) given to each placed point's
         * TransformableNode; it stays null until its material loads, so points placed earlier get
         * no visible marker.
         */
        private var pointRender: ModelRenderable? = null
        /**
         * Textured flat disc of radius 0.08 m that becomes the cursor's own renderable once both
         * its texture and its material have loaded.
         */
        var aimRender: ModelRenderable? = null
        /**
         * Cube 0.005 m wide and 1 m long along z; line nodes scale z by the segment length, so a
         * 0.3 m segment uses scale (1, 1, 0.3).
         */
        private var widthLineRender: ModelRenderable? = null

        private val tempAnchorNodes = mutableListOf<AnchorNode>()

        /**
         * Start point that updateDistance measures from while fewer than two points exist.
         */
        private var initialAnchor: AnchorNode? = null
        /**
         * updateDistance does nothing while this is null.
         */
        private var anchorNodeTemp: AnchorNode? = null

        /**
         * Every placed point, in order; an odd size means the last point opened a segment that is
         * still following the cursor, and an even size means all segments are closed.
         */
        private val currentAnchorNode = mutableListOf<AnchorNode>()

        private lateinit var distanceInMeters: CardView
        /**
         * Label of the open segment; it is created at an odd point and detached when the next
         * point closes the segment.
         */
        private var lengthLabel: Layout? = null
        /**
         * Line of the open segment; callers check isInitialized before removing it, because it
         * exists only after the first odd point.
         */
        private lateinit var lineBetween: AnchorNode

        /**
         * Labels of closed segments, kept so reset can detach them.
         */
        private val labelArray = mutableListOf<Nodes>()
        /**
         * Line nodes of closed segments, kept so reset can remove them.
         */
        private val lineArray = mutableListOf<AnchorNode>()

        /**
         * Endpoints of the latest segment; node1Pos also holds the start of the open segment,
         * which onUpdate measures from.
         */
        private var node1Pos: Vector3? = null
        private var node2Pos: Vector3? = null
        private lateinit var difference: Vector3
        /**
         * Grows by every length measured, including once per frame in onUpdate, and is zeroed only
         * by reset.
         */
        private var totalLength: Float = 0f

        /**
         * Best centre hit of the last frame; outside a HiAr session, addPoint refuses to place a
         * point while this is null.
         */
        var hitResult: HitResult? = null

        /**
         * Cursor scales chosen in onUpdate from the kind of trackable hit; the zero scale hides
         * the cursor.
         */
        companion object {
            val INVISIBLE_SCALE: Vector3 = Vector3.zero()
            val VISIBLE_DEFAULT_SCALE: Vector3 = Vector3.one()
            val VISIBLE_PLANE_SCALE: Vector3 = Vector3.one().scaled(.5f)
            val VISIBLE_DEPTH_POINT_SCALE: Vector3 = Vector3.one().scaled(.5f)
        }

        /**
         * Starts four independent asynchronous loads, and each renderable field stays null or
         * uninitialized until its own callback runs.
         */
        init {
            ViewRenderable.builder()
                .setView(context, R.layout.distance)
                .build()
                .thenAccept { layoutRenderer: ViewRenderable ->
                    layoutRenderer.setShadowCaster(false)
                    layoutRenderer.setShadowReceiver(false)
                    layoutRenderer.verticalAlignment = ViewRenderable.VerticalAlignment.BOTTOM
                    viewRenderable = layoutRenderer
                }

            MaterialFactory.makeTransparentWithColor(
                context,
                Color(android.graphics.Color.WHITE)
            )
                .thenAccept { material: Material? ->
                    pointRender = ShapeFactory.makeCylinder(
                        (0.008).toFloat(), (0.0003).toFloat(),
                        Vector3.zero(), material
                    )
                    pointRender!!.setShadowCaster(false)
                    pointRender!!.setShadowReceiver(false)
                }

            // The texture must finish loading before its material can be made, hence the nested
            // callbacks.
            Texture.builder()
                .setSource(context, R.drawable.aim)
                .build().thenAccept { texture ->
                    MaterialFactory.makeTransparentWithTexture(context, texture)
                        .thenAccept { material ->
                            aimRender = ShapeFactory.makeCylinder(
                                0.08f, 0f,
                                Vector3.zero(), material
                            )
                            aimRender!!.setShadowCaster(false)
                            aimRender!!.setShadowReceiver(false)
                            // The cursor becomes visible only at this point, once the aim material
                            // is ready.
                            renderable = aimRender
                        }
                }
            MaterialFactory.makeOpaqueWithColor(
                context,
                Color(android.graphics.Color.WHITE)
            ).thenAccept{ material ->
                widthLineRender = ShapeFactory.makeCube(
                    Vector3(0.005f, 0.0f, 1.0f),
                    Vector3.zero(), material
                )
                widthLineRender!!.setShadowCaster(false)
                widthLineRender!!.setShadowReceiver(false)
            }

        }

        /**
         * Writes the formatted length into the first child of the card at the layout's root and
         * shows it on pointNode: below 1 m as whole centimetres (0.456 gives "46 cm"), otherwise
         * as metres with two decimals (1.234 gives "1.23 m").
         */
        private fun addDistanceCard(
            layoutRenderer: ViewRenderable, length: Float, pointNode: AnchorNode
        ) {
            distanceInMeters = layoutRenderer.view as CardView
            var showLength = ""
            if (length < 1f)
                // Locale.ENGLISH keeps the decimal separator a dot on every device locale.
                showLength = String.format(Locale.ENGLISH, "%.0f", length * 100) + " cm"
            else
                showLength = String.format(Locale.ENGLISH, "%.2f", length) + " m"
            (distanceInMeters.getChildAt(0) as TextView).text = showLength
            // Logged at error level under the tag "meters" on every call.
            Log.e("meters", showLength)
            pointNode.renderable = layoutRenderer
        }

        /**
         * Takes the offset from node2 to node1, adds its length to totalLength, and builds a
         * rotation whose forward axis points along that offset, with world up as reference.
         */
        private fun calculateDistance(node1: Vector3, node2: Vector3) {
            difference = Vector3.subtract(node1, node2)
            totalLength += difference.length()
            val directionFromTopToBottom: Vector3 = difference.normalized()
            val rotationFromAToB =
                Quaternion.lookRotation(directionFromTopToBottom, Vector3.up())

            val newPos = Vector3.add(node1, node2).scaled(0.2f)
            // lineBetween has to be initialized; the transform is applied to this node
            lineBetween.let {
                worldPosition = newPos
                worldRotation = rotationFromAToB
                localScale = Vector3(1.0f, 1.0f, difference.length())
            }
        }

        /**
         * With isFirst it builds a fresh layout renderable and fills it asynchronously, so the
         * card appears later; otherwise it reuses the shared viewRenderable at once, so those
         * callers share one view that shows the last length written.
         */
        private fun initTextBoxes(
            length: Float, pointNode: AnchorNode, isFirst: Boolean
        ) {
            if (isFirst) {
                ViewRenderable.builder()
                    .setView(context, R.layout.distance)
                    .build()
                    .thenAccept { layoutRenderer: ViewRenderable ->
                        layoutRenderer.setShadowCaster(false)
                        layoutRenderer.setShadowReceiver(false)
                        layoutRenderer.verticalAlignment = ViewRenderable.VerticalAlignment.BOTTOM
                        addDistanceCard(layoutRenderer, length, pointNode)
                    }
            } else {
                addDistanceCard(viewRenderable, length, pointNode)
            }
        }

        /**
         * Use this function when you need to change the rendered material properties
         */
        fun properties(block: (MaterialProperties.() -> Unit) = {}) {
            // Passes the current renderable's material, or null when none is set yet, to
            // MaterialProperties.update along with the block.
            properties.update(this.renderable?.material, block)
        }

        private fun refreshAim(hit: HitResult, event: MotionEvent) {
            // Ignores events that carry any modifier meta state.
            if (event.metaState != 0) return

            anchorNodeTemp?.let {
                // Throws if the temporary node has no ARCore anchor.
                it.anchor!!.detach()
            }
            if (anchorNodeTemp == null) {
                initialAnchor = AnchorNode(hit.createAnchor())
                currentAnchorNode.add(initialAnchor!!)
                tempAnchorNodes.add(initialAnchor!!)
            }
            AnchorNode(
                hit.createAnchor(),
            ).setParent(arSceneView.scene)
        }

        /**
         * Builds a synthetic ACTION_UP with an event time 10 ms after its down time and sends it
         * through the view's normal touch dispatch; the centre comes from display metrics, so it
         * matches the view centre only when the view fills the display.
         */
        private fun touchScreenCenterConstantly() {
            val closeTime = SystemClock.uptimeMillis()
            val time = SystemClock.uptimeMillis() + 10
            val ev = MotionEvent.obtain(
                closeTime,
                time,
                MotionEvent.ACTION_UP,
                context.resources.displayMetrics.widthPixels / 2f,
                context.resources.displayMetrics.heightPixels / 2f,
                0
            )
            arSceneView.dispatchTouchEvent(ev)
        }

        private fun updateDistance() {
            if (anchorNodeTemp != null) {

                if (::lineBetween.isInitialized) {
                    arSceneView.scene.removeChild(lineBetween)
                }

                // Measures from the initial anchor while fewer than two points exist, otherwise
                // from the last placed point; the !! below throws if either position is missing.
                if (currentAnchorNode.size < 2) {
                    node1Pos = initialAnchor?.worldPosition
                    node2Pos = anchorNodeTemp?.worldPosition
                } else {
                    node1Pos = currentAnchorNode[currentAnchorNode.size - 1].worldPosition
                    node2Pos = anchorNodeTemp?.worldPosition
                }

                calculateDistance(node1Pos!!, node2Pos!!)
            }
        }

        fun addPoint(): TransformableNode? {
            // Outside a HiAr session a point needs a current hit; in a HiAr session it is placed
            // at the cursor pose regardless.
            if (!arSceneView.isHiArSession && hitResult == null) {
                return null
            }
            // The point node carries no ARCore anchor and only copies the cursor's current world
            // pose.
            val pointNode = AnchorNode(
            )
            pointNode.worldPosition = worldPosition
            pointNode.worldRotation = worldRotation
            pointNode.setParent(arSceneView.scene)
            arSceneView.scene.addChild(pointNode)
            currentAnchorNode.add(pointNode)

            // An even count means the new point closes the segment the previous point opened:
            // after points 1 and 2 the size is 2, so a fixed line joins them, and point 3 makes it
            // 3 and opens a new segment.
            if (currentAnchorNode.size % 2 == 0) {
                // The open line and label are removed because the fixed ones built below replace
                // them.
                if (::lineBetween.isInitialized) {
                    lineBetween.setParent(null)
                    arSceneView.scene.removeChild(lineBetween)
                }
                lengthLabel?.setParent(null)
                node1Pos = currentAnchorNode[currentAnchorNode.size - 2].worldPosition
                node2Pos = pointNode.worldPosition
                difference = Vector3.subtract(node1Pos, node2Pos)
                totalLength += difference.length()
                val directionFromTopToBottom: Vector3 = difference.normalized()
                val rotationFromAToB =
                    Quaternion.lookRotation(directionFromTopToBottom, Vector3.up())

                // The line sits at the midpoint, faces along the segment, and has its z scaled by
                // the length, so points 0.4 m apart give a z scale of 0.4.
                lineArray.add(AnchorNode().apply {
                    setParent(arSceneView.scene)
                    worldPosition = Vector3.add(node1Pos, node2Pos).scaled(0.5f)
                    worldRotation = rotationFromAToB
                    localScale = Vector3(
                        1.0f,
                        1.0f,
                        difference.length()
                    )
                    renderable = widthLineRender
                })
                // In a HiAr session the origin is used instead of the camera position.
                val cur = if (!arSceneView.isHiArSession) {
                    translation(arSceneView.arFrame!!.camera.pose)
                } else {
                    Vector3.zero()
                }

                labelArray.add(
                    Layout(
                        context,
                        R.layout.distance,
                        difference.length().toString(),
                        MaterialProperties.DEFAULT,
                        coordinator
                    ).apply {
                        attach(AnchorNode().apply {
                            worldPosition = Vector3.add(node1Pos, node2Pos).scaled(0.5f)
                            // Labels whose end point lies within 40 cm of cur are drawn at scale
                            // 0.35 and farther ones at 0.4; an end point 0.3 m away gives 30 < 40,
                            // so 0.35.
                            localScale =
                                if (Vector3.subtract(node2Pos, cur).length() * 100 < 40) {
                                    Vector3.one().scaled(0.35f)
                                } else {
                                    Vector3.one().scaled(0.4f)
                                }
                        }, arSceneView.scene)
                    })
            } else {
                // An odd count opens a segment whose far end is the cursor pose, or the current
                // hit position outside a HiAr session.
                node1Pos = pointNode.worldPosition
                node2Pos = worldPosition
                var cur = Vector3.zero()
                if (!arSceneView.isHiArSession) {
                    node2Pos = hitResult?.hitPose?.let{ translation(it) }
                    cur = translation(arSceneView.arFrame!!.camera.pose)
                }

                difference = Vector3.subtract(node1Pos, node2Pos)
                totalLength += difference.length()
                val directionFromTopToBottom: Vector3 = difference.normalized()
                val rotationFromAToB =
                    Quaternion.lookRotation(directionFromTopToBottom, Vector3.up())

                val current = AnchorNode().apply {
                    setParent(arSceneView.scene)
                    worldPosition = Vector3.add(node1Pos, node2Pos).scaled(0.5f)
                    worldRotation = rotationFromAToB
                    localScale = Vector3(
                        1.0f,
                        1.0f,
                        difference.length()
                    )
                    renderable = widthLineRender
                }
                // Kept as the open line so onUpdate can stretch it each frame and the next point
                // can remove it.
                lineBetween = current

                lengthLabel = Layout(
                    context,
                    R.layout.distance,
                    difference.length().toString(),
                    MaterialProperties.DEFAULT,
                    coordinator
                ).apply {
                    attach(
                        AnchorNode().apply {
                            worldPosition = Vector3.add(node1Pos, node2Pos).scaled(0.5f)
                            localScale =
                                if (Vector3.subtract(node2Pos, cur).length() * 100 < 40) {
                                    Vector3.one().scaled(0.35f)
                                } else {
                                    Vector3.one().scaled(0.4f)
                                }
                        }, arSceneView.scene
                    )
                }
            }
            // Each placed point gets a transformable marker child using pointRender, returned so
            // callers can adjust it.
            val transformableNode = TransformableNode(coordinator)

            transformableNode.renderable = pointRender
            transformableNode.setParent(pointNode)
            return transformableNode
        }

        override fun onUpdate(frameTime: FrameTime) {
            super.onUpdate(frameTime)

            // Stops when the node is not in a scene whose view is an ArSceneView.
            val sceneView = scene?.view as? ArSceneView ?: return

            // Hi-Arを使わない場合は中心に現れるピンの距離を測る
            if (!sceneView.isHiArSession) {
                val frame = sceneView.arFrame ?: return
                val hits = frame.hitTest(
                    sceneView.width * 0.5f,
                    sceneView.height * 0.5f,
                )
                // The best centre hit for this camera drives both the cursor pose and hitResult.
                val result = hits.getTheBestHitResult(frame.camera)
                hitResult = result
                val hitPose = result?.hitPose
                hitPose?.let {
                    worldPosition = translation(it)
                    worldRotation = rotation(it)
                }
                val trackable = hitResult?.trackable

                // A plane, instant-placement or depth-point hit shows the cursor at half size, any
                // other trackable at full size, and no hit hides it.
                localScale = when {
                    trackable is Plane ||
                            trackable is InstantPlacementPoint ||
                            trackable is DepthPoint -> VISIBLE_PLANE_SCALE
                    trackable == null -> INVISIBLE_SCALE
                    else -> VISIBLE_DEFAULT_SCALE
                }

                // Only an open segment (odd count) is updated; the odd branch of addPoint has
                // already created lineBetween, so it is initialized below.
                if (hitPose == null || currentAnchorNode.size % 2 == 0) return

                node2Pos = translation(hitPose)
                difference = Vector3.subtract(node1Pos, node2Pos)
                totalLength += difference.length()
                val directionFromTopToBottom: Vector3 = difference.normalized()
                val rotationFromAToB =
                    Quaternion.lookRotation(directionFromTopToBottom, Vector3.up())
                val newPos =
                    Vector3.add(node1Pos, node2Pos).scaled(0.5f)
                // apply makes these assignments act on lineBetween rather than on the cursor.
                lineBetween.apply {
                    worldPosition = newPos
                    worldRotation = rotationFromAToB
                    localScale = Vector3(
                        1f,
                        1f,
                        difference.length()
                    )
                }
                // The label follows the midpoint and shows the current length.
                lengthLabel?.apply {
                    worldPosition = newPos
                    updateDistance(difference.length())
                }
            }
        }

        fun reset() {
            // Removing the point nodes also takes their marker children with them.
            currentAnchorNode.forEach {
                it.setParent(null)
                arSceneView.scene.removeChild(it)
            }
            labelArray.forEach{ it.detach() }
            lineArray.forEach{
                it.setParent(null)
                arSceneView.scene.removeChild(it)
            }
            if (::lineBetween.isInitialized) {
                lineBetween.setParent(null)
                arSceneView.scene.removeChild(lineBetween)
            }
            lengthLabel?.setParent(null)
            // With the lists emptied, the next point starts again from a count of one and opens a
            // fresh segment.
            currentAnchorNode.clear()
            labelArray.clear()
            lineArray.clear()
            totalLength = 0f
        }
    }
}
