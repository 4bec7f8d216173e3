package org.webrtc

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.view.Surface
import android.view.WindowManager
import androidx.core.math.MathUtils
import org.norlevan.ngn.utils.AppLog
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Calculate the camera2 api Focus area. The [x] and [y] coordinates
 * are expected to be a valid view point
 * @param [context] app context used to retrieve the screen orientation
 * @param [cameraCharacteristics] The characteristic for the current camera being used.
 * @param [mirrored] Whether front-facing Camera the image is to be mirrored
 * @param [sensorOrientation] The sensor orientation for the current camera being used.
 * @param [captureSize] The Surface capture size.
 * @param [textureSize] The TextureView size on screen.
 * @param [x] x coordinate of the desired focus area
 * @param [y] y coordinate of the desired focus area
 * @return [Rect] instance with the calculated region
 * */
fun calculateCamera2FocusArea(
    context: Context,
    cameraCharacteristics: CameraCharacteristics,
    mirrored: Boolean,
    sensorOrientation: Int,
    captureSize: Size,
    textureSize: Size,
    x: Float,
    y: Float
): Rect? {
    // Returns null when the touch falls outside the scaled preview or the sensor reports no active
    // array size.
    val focusRect = calculateFocusRect(context, mirrored, sensorOrientation, captureSize, textureSize, x, y) ?: return null
    val sensorRect = cameraCharacteristics.get(
        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
    // Maps capture-space coordinates to sensor coordinates, e.g. a 4000-wide array over a
    // 1000-wide capture gives xRatio 4.
    val xRatio = sensorRect.width()  / captureSize.width.toFloat()
    val yRatio = sensorRect.height() / captureSize.height.toFloat()
    return Rect(
        (focusRect.left   * xRatio).toInt(),
        (focusRect.top    * yRatio).toInt(),
        (focusRect.right  * xRatio).toInt(),
        (focusRect.bottom * yRatio).toInt()
    )
}

// Utility functions
private fun calculateDisplayOrientation(context: Context, mirrored: Boolean, sensorOrientation: Int) =
    getDeviceOrientation(context).let { deviceOrientation ->
        if (mirrored) {
            (360 - (sensorOrientation + deviceOrientation) % 360) % 360
        } else {
            (sensorOrientation - deviceOrientation + 360) % 360
        }
    }

/**
 * Calculate the camera2 api Focus area. The [x] and [y] coordinates
 * are expected to be a valid view point.
 *
 * @param [context] app context used to retrieve the screen orientation.
 * @param [mirrored] Whether front-facing Camera the image is to be mirrored
 * @param [captureSize] The Surface capture size.
 * @param [textureSize] The TextureView size on screen.
 * @param [x] x coordinate of the desired focus area
 * @param [y] y coordinate of the desired focus area
 *
 * @return [Rect] instance with the calculated region
 * */
private fun calculateFocusRect(
    context: Context,
    mirrored: Boolean,
    sensorOrientation: Int,
    captureSize: Size,
    textureSize: Size,
    x: Float,
    y: Float
): Rect? {
    // Only the smaller of the two scales is used, so the whole capture fits inside the texture
    // with letterbox bars.
    val (_, _, scale) = calculateScale(context, mirrored, sensorOrientation, captureSize, textureSize)
    val displayOrientation = calculateDisplayOrientation(context, mirrored, sensorOrientation)
    val scaledPreviewWidth  = scale * captureSize.width
    val scaledPreviewHeight = scale * captureSize.height

    // At 90 or 270 degrees the view's width and height swap roles relative to the capture.
    @Suppress("IMPLICIT_CAST_TO_ANY")
    val width  = if (displayOrientation % 180 == 0) textureSize.width else textureSize.height
    val height = if (displayOrientation % 180 == 0) textureSize.height else textureSize.width

    // Translate the touch coordinates according to the display orientation
    val screenX = when (displayOrientation) {
        90  -> y
        270 -> textureSize.height - y
        180 -> textureSize.width - x
        else -> x
    }
    val screenY = when (displayOrientation) {
        90  -> textureSize.width - x
        270 -> x
        180 -> textureSize.height - y
        else -> y
    }
    // Touches on the letterbox bars map to no capture pixel, so no focus area is produced.
    if (touchNotInPreview(width, height, scaledPreviewWidth, scaledPreviewHeight, screenX, screenY)) {
        return null
    }
    // Touch within the Surface/image bounds, remove calculated body offsets
    val bodyOffsetX = max(0f, (width  - scaledPreviewWidth)  / 2f)
    val bodyOffsetY = max(0f, (height - scaledPreviewHeight) / 2f)
    // The focus area is a tenth of the capture in each dimension, centered on the touch.
    val focusAreaWidth  = captureSize.width  * 0.1f
    val focusAreaHeight = captureSize.height * 0.1f
    // Clamping keeps the whole focus area inside the capture even for touches near an edge.
    val left   = MathUtils.clamp(((screenX - bodyOffsetX) / scale) - (focusAreaWidth  / 2f), 0f, captureSize.width  - focusAreaWidth  ).toInt()
    val top    = MathUtils.clamp(((screenY - bodyOffsetY) / scale) - (focusAreaHeight / 2f), 0f, captureSize.height - focusAreaHeight).toInt()
    // Right and bottom are capped at the last valid pixel index.
    val right  = min(left + focusAreaWidth .toInt(), captureSize.width  - 1)
    val bottom = min(top  + focusAreaHeight.toInt(), captureSize.height - 1)
    return Rect(left, top, right, bottom)
}

private fun calculateScale(
    context: Context,
    mirrored: Boolean,
    sensorOrientation: Int,
    captureSize: Size,
    textureSize: Size
): Triple<Float, Float, Float> {
    val displayOrientation = calculateDisplayOrientation(context, mirrored, sensorOrientation)
    // Compares the texture against the capture's dimensions as rotated into display orientation.
    val scaleWidth = textureSize.width.toFloat() / (if (displayOrientation % 180 == 0) captureSize.width else captureSize.height)
    val scaleHeight = textureSize.height.toFloat() / (if (displayOrientation % 180 == 0) captureSize.height else captureSize.width)
    return Triple(scaleWidth, scaleHeight, min(scaleWidth, scaleHeight))
}

private fun getDeviceOrientation(context: Context): Int {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Any unknown rotation value is treated as 0 degrees.
    return when (windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_0   -> 0
        Surface.ROTATION_90  -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else                 -> 0
    }
}

/**
 * Returns a crop of the active array shrunk by zoom and shifted toward the touch point, or null
 * when the array size is unknown.
 */
fun CaptureRequest.Builder.getZoomAndTranslateRegion(
    cameraCharacteristics: CameraCharacteristics,
    zoom: Float,
    xCoordinate: Float,
    yCoordinate: Float,
    viewWidth: Float,
    viewHeight: Float
): Rect? {
    val activeRect = cameraCharacteristics.get(
        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null

    // For example, a 4000x3000 array at zoom 2 gives a 2000x1500 crop with a centered left of 1000
    // and top of 750.
    val zoomedRectWidth  = floor(activeRect.width()  / zoom).toInt()
    val zoomedRectHeight = floor(activeRect.height() / zoom).toInt()
    val zoomedLeft = (activeRect.width()  - zoomedRectWidth)  / 2
    val zoomedTop  = (activeRect.height() - zoomedRectHeight) / 2
    val centeringOffsetLeft = zoomedLeft - activeRect.left
    val centeringOffsetTop  = zoomedTop - activeRect.top

    // The touch position as a percentage of the view, 0 to 100 across it.
    val perX = (xCoordinate  * 100f / viewWidth)
    val perY = (yCoordinate  * 100f / viewHeight)
    // The crop is shifted by the same percentage of the centering offset, so a touch at the view's
    // origin moves the crop by the whole offset.
    val tranL = (centeringOffsetLeft * perX / 100f)
    val tranT = (centeringOffsetTop * perY / 100f)
    val left =  (zoomedLeft - tranL).toInt()
    val top  =  (zoomedTop - tranT).toInt()
    // Right and bottom keep the crop's full size after the shift.
    val right = left + zoomedRectWidth
    val bottom = top  + zoomedRectHeight

    AppLog.log("@getZoomAndTranslateRegion zoomedRect = ${zoomedRectWidth}x$zoomedRectHeight," +
            " activeRect = ${activeRect.width()}x${activeRect.height()}, " +
            "\n dLeft = $centeringOffsetLeft, dTop = $centeringOffsetTop, " +
            "\nperX = $perX, perY = $perY" +
            "\nleft = $zoomedLeft, top = $zoomedTop" +
            "\ntranL = $tranL, tranT = $tranT")

    return Rect(left, top, right, bottom)
}

/**
 * Computes the same zoomed crop as getZoomAndTranslateRegion, then maps region from active-array
 * coordinates into that crop.
 */
fun CaptureRequest.Builder.scaleZoomAndTranslateRegion(
    cameraCharacteristics: CameraCharacteristics,
    region: Rect,
    zoom: Float,
    xCoordinate: Float,
    yCoordinate: Float,
    viewWidth: Float,
    viewHeight: Float
): Rect? {
    val activeRect = cameraCharacteristics.get(
        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null

    val zoomedRectWidth  = floor(activeRect.width()  / zoom).toInt()
    val zoomedRectHeight = floor(activeRect.height() / zoom).toInt()
    val zoomedLeft = (activeRect.width()  - zoomedRectWidth)  / 2
    val zoomedTop  = (activeRect.height() - zoomedRectHeight) / 2
    val centeringOffsetLeft = zoomedLeft - activeRect.left
    val centeringOffsetTop  = zoomedTop - activeRect.top

    val perX = (xCoordinate * 100f / viewWidth)
    val perY = (yCoordinate * 100f / viewHeight)
    val tranL = (centeringOffsetLeft * perX / 100f)
    val tranT = (centeringOffsetTop * perY / 100f)
    val left =  (zoomedLeft - tranL).toInt()
    val top  =  (zoomedTop - tranT).toInt()
    val right = left + zoomedRectWidth
    val bottom = top  + zoomedRectHeight
    val zoomedRect = Rect(left, top, right, bottom)

    // The crop's size relative to the full array, 1/zoom up to rounding.
    val scaleW = zoomedRect.width()  / activeRect.width().toFloat()
    val scaleH = zoomedRect.height() / activeRect.height().toFloat()

    AppLog.log("@scaleZoomAndTranslateRegion " +
            "zoomedRect = ${zoomedRectWidth}x$zoomedRectHeight - $zoomedRect, " +
            "activeRect = ${activeRect.width()}x${activeRect.height()}, scaleX = $scaleW, scaleY = $scaleH")

    // Scales the region down, then offsets it by the crop's origin.
    val scaledL = ( zoomedRect.left + (region.left * scaleW) ).toInt()
    val scaledT = ( zoomedRect.top + (region.top * scaleH) ).toInt()
    val scaledR = ( zoomedRect.left + (region.right * scaleW) ).toInt()
    val scaledB = ( zoomedRect.top + (region.bottom * scaleH) ).toInt()

    return Rect(scaledL, scaledT, scaledR, scaledB)
}

/**
 * Maps region into the builder's current crop; region is returned unchanged when there is no crop
 * or no array size.
 */
fun CaptureRequest.Builder.scaleZoomRegion(
    region: Rect,
    cameraCharacteristics: CameraCharacteristics
): Rect {
    val zoomedRect = this.get(CaptureRequest.SCALER_CROP_REGION) ?: return region
    val activeRect = cameraCharacteristics.get(
        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return region

    val scaleX = zoomedRect.width()  / activeRect.width().toFloat()
    val scaleY = zoomedRect.height() / activeRect.height().toFloat()

    AppLog.log("@scaleZoomRegion " +
            "zoomedRect = ${zoomedRect.width()}x${zoomedRect.height()}, " +
            "activeRect = ${activeRect.width()}x${activeRect.height()}, scaleX = $scaleX, scaleY = $scaleY")

    val left   = ( zoomedRect.left + (region.left * scaleX) ).toInt()
    val top    = ( zoomedRect.top + (region.top * scaleY) ).toInt()
    val right  = ( zoomedRect.left + (region.right * scaleX) ).toInt()
    val bottom = ( zoomedRect.top + (region.bottom * scaleY) ).toInt()

    return Rect(left, top, right, bottom)
}

private fun touchNotInPreview(
    previewWidth: Int,  previewHeight: Int,
    scaledWidth: Float, scaledHeight: Float,
    x: Float,           y: Float
): Boolean {
    // Uses the same centered-bar offsets as calculateFocusRect; points exactly on an edge count as
    // inside.
    val bodyOffsetX = max(0f, (previewWidth  - scaledWidth)  / 2f)
    val bodyOffsetY = max(0f, (previewHeight - scaledHeight) / 2f)
    return x < bodyOffsetX || x > bodyOffsetX + scaledWidth ||
           y < bodyOffsetY || y > bodyOffsetY + scaledHeight
}
