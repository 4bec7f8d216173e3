package com.pelnerio.norlevan.screen.fragment.camerax

import android.animation.ValueAnimator
import androidx.camera.core.CameraControl

/**
 * Applies each frame of a zoom animation (Float ratios) to the camera; frames are dropped without a camera.
 */
class ZoomAnimationUpdateListener(private val cameraControl: CameraControl?) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        cameraControl?.setZoomRatio(animation.animatedValue as Float)
    }
}
