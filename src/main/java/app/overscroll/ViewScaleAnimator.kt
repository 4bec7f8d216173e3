/*
 * Scales one view on both axes with one reused ObjectAnimator per axis. scaleBy multiplies the
 * current scale instantly, while restoreScale eases an out-of-range axis back to 1 or maxScale
 * over 600 ms with deceleration. Because each animator serves both the instant and the eased mode,
 * every use cancels it and resets its duration and interpolator before starting it.
 */
package app.overscroll

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

class ViewScaleAnimator (
    private val targetView: View,
    private val maxScale: Float,
    private val animatorX: ObjectAnimator,
    private val animatorY: ObjectAnimator
    ) : ScaleTarget {

    companion object {
        private val scaleXTemplate = ObjectAnimator().apply {
            setProperty(View.SCALE_X)
        }
        private val scaleYTemplate = ObjectAnimator().apply {
            setProperty(View.SCALE_Y)
        }
    }

    init {
        animatorX.target = targetView
        animatorY.target = targetView
    }

    /**
     * Every instance made through this constructor gets its own copies of the two companion
     * animators, and init targets them to this view.
     */
    constructor(targetView: View, maxScale: Float)
        : this(targetView, maxScale, scaleXTemplate.clone(), scaleYTemplate.clone())

    /**
     * A zero duration with no interpolator makes start() apply the end value at once. This matters
     * because restoreScale may have left the 600 ms easing in place.
     */
    private fun resetAnimator(animator: ObjectAnimator) {
        animator.duration = 0
        animator.interpolator = null
    }

    private fun configureSmoothAnimator(animator: ObjectAnimator) {
        animator.duration = 600
        animator.interpolator = DecelerateInterpolator(2.0f)
    }

    /**
     * Each axis is checked on its own. An axis already between 1 and maxScale is left alone and
     * not cancelled, so an ease still running on it continues.
     */
    override fun restoreScale() {
        if (targetView.scaleX < 1.0f) {
            animatorX.cancel()
            configureSmoothAnimator(animatorX)
            animatorX.setFloatValues(1.0f)
            animatorX.start()
        }
        else if (maxScale < targetView.scaleX) {
            animatorX.cancel()
            configureSmoothAnimator(animatorX)
            animatorX.setFloatValues(maxScale)
            animatorX.start()
        }

        if (targetView.scaleY < 1.0f) {
            animatorY.cancel()
            configureSmoothAnimator(animatorY)
            animatorY.setFloatValues(1.0f)
            animatorY.start()
        }
        else if (maxScale < targetView.scaleY) {
            animatorY.cancel()
            configureSmoothAnimator(animatorY)
            animatorY.setFloatValues(maxScale)
            animatorY.start()
        }
    }

    override fun scaleBy(factor: Float) {
        animatorX.cancel()
        resetAnimator(animatorX)
        // Multiplies the live value, so factors compound: scale 1.5 with factor 1.2 becomes 1.8.
        // Nothing is clamped here, and out-of-range values wait for restoreScale.
        animatorX.setFloatValues(targetView.scaleX * factor)
        animatorX.start()

        animatorY.cancel()
        resetAnimator(animatorY)
        animatorY.setFloatValues(targetView.scaleY * factor)
        animatorY.start()
    }
}
