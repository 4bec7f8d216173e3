package com.google.ar.sceneform.utilities

import android.graphics.Path
import android.graphics.PathMeasure
import com.google.ar.core.Camera
import com.google.ar.core.DepthPoint
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import javax.vecmath.Vector2f
import kotlin.math.roundToInt

/** Distance in path units between two points sampled from a shape's outline. */
private const val POINT_STEP = 10f

/**
 * The first hit that a drawing can stand on: a plane hit inside the plane's polygon and seen from
 * the plane's front, a feature point with an estimated surface normal, an instant placement point
 * or a depth point. Null when there is none.
 */
fun getTheBestHitResult(hits: List<HitResult>, camera: Camera): HitResult? = hits.firstOrNull { hit ->
    when (val trackable = hit.trackable) {
        is Plane -> trackable.isPoseInPolygon(hit.hitPose) && distanceToPlane(hit.hitPose, camera.pose) > 0
        is Point -> trackable.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL
        is InstantPlacementPoint, is DepthPoint -> true
        else -> false
    }
}

fun Iterable<HitResult>.getTheBestHitResult(camera: Camera): HitResult? = getTheBestHitResult(toList(), camera)

/** How far the camera is in front of the plane through the hit (negative behind it). */
private fun distanceToPlane(planePose: Pose, cameraPose: Pose): Float {
    val normal = planePose.getTransformedAxis(1, 1.0f)
    return (cameraPose.tx() - planePose.tx()) * normal[0] +
            (cameraPose.ty() - planePose.ty()) * normal[1] +
            (cameraPose.tz() - planePose.tz()) * normal[2]
}

fun translation(pose: Pose): Vector3 = Vector3(pose.tx(), pose.ty(), pose.tz())

fun rotation(pose: Pose): Quaternion = Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw())

fun Int.toArColor(): Color = Color(this)

/**
 * Samples the outline of a shape into screen points, each contour from its start to its end, and
 * maps each point as a single drawn point is: divided by the scale and rounded, then turned for the
 * screen orientation (270 and 90 against the view size [coordinate], 180 around [center]).
 */
fun getPoints(path: Path, scaleX: Float, scaleY: Float, orientation: Int, coordinate: Vector2f?, center: Vector2f?): ArrayList<Vector2f> {
    val points = ArrayList<Vector2f>()
    val measure = PathMeasure(path, false)
    val position = FloatArray(2)
    do {
        val length = measure.length
        if (length == 0f) continue
        var distance = 0f
        while (distance < length + POINT_STEP) {
            measure.getPosTan(distance.coerceAtMost(length), position, null)
            val point = Vector2f((position[0] / scaleX).roundToInt().toFloat(), (position[1] / scaleY).roundToInt().toFloat())
            when {
                orientation == 270 && coordinate != null -> point.reverseLandscape(coordinate)
                orientation == 90 && coordinate != null -> point.landscape(coordinate)
                orientation == 180 && center != null -> point.rotateAround(center, orientation)
            }
            points.add(point)
            distance += POINT_STEP
        }
    } while (measure.nextContour())
    return points
}
