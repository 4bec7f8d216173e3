package com.pelnerio.norlevan.screen.fragment.camerax

import android.animation.ValueAnimator

class ZoomRatioAnimatorUpdateListenerAlt(
    private val fragment: VideoFragmentNew) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Requires a bound camera; the cast assumes the animator was built with float values.
        fragment.camera!!.cameraControl.setZoomRatio(animation.animatedValue as Float)
    }
}
