/*
 * Feeds each animated Float into the camera's zoom ratio, reading the control through a shared Ref
 * on every frame, so frames are skipped while it is null.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.animation.ValueAnimator
import androidx.camera.core.CameraControl
import kotlin.jvm.internal.Ref

class ZoomAnimatorListener(
    private val cameraControl: Ref.ObjectRef<CameraControl?>
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val scale = animation.animatedValue as Float
        cameraControl.element?.setZoomRatio(scale)
    }
}
