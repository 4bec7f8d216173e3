package com.google.ar.sceneform.ux

import com.google.ar.core.Anchor
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.collision.RayHit
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Drawing
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.MaterialProperties
import com.google.ar.sceneform.rendering.Stroke
import com.google.ar.sceneform.utilities.toArColor
import javax.vecmath.Vector2f
import com.google.ar.sceneform.collision.Plane as CollisionPlane

/**
 * A stroke drawn in AR as an annotation. It is anchored on the plane that its first screen point
 * hits, and later points are where their camera rays meet that plane; without a plane it is
 * anchored, and drawn, [Drawing.DEFAULT_DRAWING_DISTANCE] in front of the camera.
 */
class DrawingNode private constructor(
    private val arSceneView: ArSceneView,
    private val collisionPlane: CollisionPlane?,
    anchor: Anchor,
    properties: MaterialProperties,
    coordinator: Coordinator
) : MaterialNode("Drawing", properties, coordinator) {

    val stroke: Stroke

    val isPlaneDrawing: Boolean
        get() = collisionPlane != null

    init {
        val node = AnchorNode(anchor)
        attach(node, arSceneView.scene)
        stroke = Stroke(node, null)
        MaterialFactory.makeOpaqueWithColor(arSceneView.context, properties.color.toArColor())
            .thenAccept { stroke.material = it }
    }

    /**
     * Adds the screen point to the stroke. A point whose ray misses the plane is dropped, and with
     * [ignoreFaraway] so is one that meets it farther than [Drawing.PLANE_ANCHORING_DISTANCE].
     */
    @JvmOverloads
    fun extend(x: Float, y: Float, ignoreFaraway: Boolean = false) {
        val ray = arSceneView.scene.camera.screenPointToRay(x, y)
        if (collisionPlane == null) {
            stroke.add(ray.getPoint(Drawing.DEFAULT_DRAWING_DISTANCE))
            return
        }
        val hit = RayHit()
        if (!collisionPlane.rayIntersection(ray, hit)) return
        if (ignoreFaraway && hit.distance > Drawing.PLANE_ANCHORING_DISTANCE) return
        stroke.add(hit.point)
    }

    /** Replaces the stroke's points with the given screen points, leaving out faraway ones. */
    fun updateAllPoint(points: List<Vector2f>) {
        stroke.clear()
        points.forEach { extend(it.x, it.y, true) }
    }

    companion object {
        /**
         * Starts a drawing at the screen point, on a plane when [onPlane] and one is hit within
         * [Drawing.PLANE_ANCHORING_DISTANCE]. Null while ARCore has no tracked frame or no session
         * to make the anchor.
         */
        fun create(
            x: Float, y: Float, onPlane: Boolean, properties: MaterialProperties,
            arSceneView: ArSceneView, coordinator: Coordinator
        ): DrawingNode? {
            val frame = arSceneView.arFrame ?: return null
            if (frame.camera.trackingState != TrackingState.TRACKING) return null
            val hit = if (!onPlane) null else frame.hitTest(x, y).firstOrNull {
                val trackable = it.trackable
                trackable is Plane && trackable.isPoseInPolygon(it.hitPose) && it.distance <= Drawing.PLANE_ANCHORING_DISTANCE
            }
            val anchor = if (hit != null) {
                hit.createAnchor()
            } else {
                val point = arSceneView.scene.camera.screenPointToRay(x, y).getPoint(Drawing.DEFAULT_DRAWING_DISTANCE)
                arSceneView.session?.createAnchor(Pose.makeTranslation(point.x, point.y, point.z)) ?: return null
            }
            // A plane's local up axis is its normal.
            val plane = (hit?.trackable as? Plane)?.centerPose?.let {
                CollisionPlane(
                    Vector3(it.tx(), it.ty(), it.tz()),
                    Quaternion.rotateVector(Quaternion(it.qx(), it.qy(), it.qz(), it.qw()), Vector3.up())
                )
            }
            val drawing = DrawingNode(arSceneView, plane, anchor, properties, coordinator)
            drawing.extend(x, y)
            return drawing
        }
    }
}
