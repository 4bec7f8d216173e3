package com.pelnerio.norlevan.screen.fragment.camerax

import android.animation.ValueAnimator

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ZoomRatioProperty(initialValue: Float, fragment: CameraFragment) : ObservableProperty<Float>(initialValue) {

    private val fragment: CameraFragment

    init {
        this.fragment = fragment
    }

    /**
     * Runs after each assignment, with the old and new zoom ratio.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
        val cameraControl = if (fragment.aiRecognitionEnabled) {
            fragment.cameraController.cameraControl
        } else {
            fragment.camera!!.cameraControl
        }
        // If isScaling (a pinch) is false, the ratio is animated from old to new over 500 ms instead of
        // being set at once.
        if (fragment.isScaling) {
            cameraControl?.setZoomRatio(newValue)
        } else {
            ValueAnimator.ofFloat(oldValue, newValue).apply {
                duration = 500
                addUpdateListener(ZoomAnimationUpdateListener(cameraControl))
                start()
            }
        }
        // The ratio is stored only when the camera is used directly, not through cameraController.
        if (!fragment.aiRecognitionEnabled)
            fragment.storeZoomRatio(newValue)
    }
}
