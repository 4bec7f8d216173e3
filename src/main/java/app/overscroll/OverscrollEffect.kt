/*
 * Keeps a view's vertical edges from pulling inside a top and bottom bound. nudge shifts
 * translationY at once, fling starts a friction fling on Y, and settle checks the resting
 * position. During a fling every frame goes to updateListener; once the scale-adjusted hit rect
 * shows an edge inside a bound, a spring takes over with the fling's velocity and pulls that edge
 * back. Each new motion first cancels all three animations, so only one drives Y.
 */
package app.overscroll

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

class OverscrollEffect(
    private val targetView:View,
    private val topBound: Float,
    private val bottomBound: Float,
    private val maxScale: Float,
    private val springAnimation: SpringAnimation,
    private val flingAnimation: FlingAnimation,
    private val offsetAnimator: ObjectAnimator) : OverscrollDriver
{

    // Builds its own spring on View.y, a fling on Y with friction 3, and a clone of the shared
    // animator.
    constructor(
        targetView:View,
        topBound: Float,
        bottomBound: Float,
        maxScale: Float):
        this(
        targetView,
        topBound,
        bottomBound,
        maxScale,
        SpringAnimation(targetView, yProperty).setSpring(springForce),
        FlingAnimation(targetView, DynamicAnimation.Y).setFriction(3f),
        translationYAnimator.clone())

    init {
        // Each instance made through the secondary constructor gets its own copy of the
        // companion animator, so init points that copy at this view.
        offsetAnimator.target = targetView
    }

    companion object {

        // ObjectAnimator to set translationY values immediately
        private val translationYAnimator = ObjectAnimator().apply {
            setProperty(View.TRANSLATION_Y)

            interpolator = null
            duration = 0
        }

        // Dynamic property that wraps View.y, used by the SpringAnimation
        private val yProperty = object : FloatPropertyCompat<View>("Y") {
            override fun getValue(view: View) = view.y

            override fun setValue(view: View, value: Float) {
                view.y = value
            }
        }

        /**
         * Damping ratio 1 is critical damping, so the return to an edge does not overshoot.
         */
        private val springForce = SpringForce().setStiffness(50f).setDampingRatio(1f)

        /**
         * Runs on every fling frame; springToEdge cancels the fling and detaches this listener, so
         * the hand-off to the spring happens once.
         */
        private fun OverscrollEffect.onAnimationUpdate(animation: DynamicAnimation<*>, value: Float, velocity: Float) {
            val currentRect = getScaledHitRect()

            if (isOutOfBounds(currentRect)) {
                springToEdge(currentRect, velocity)
            }
        }
    }

    // Kept as one instance so cancelAnimations can remove the same listener that fling added.
    private val updateListener = DynamicAnimation.OnAnimationUpdateListener { animation, value, velocity ->
        onAnimationUpdate(animation, value, velocity)
    }

    private fun springToEdge(currentRect: Rect, velocity: Float = 0f) {
        // The scale used for the extra height is clamped between 1 and maxScale.
        val currentScale = if (maxScale < targetView.scaleX) {
            maxScale
        } else {
            targetView.scaleX.coerceAtLeast(1f) // TODO: Better way?
        }

        // Half the height added by scaling: height 1000 at scale 1.2 gives 100.
        val scaleHeightOffset = ((targetView.height * currentScale) - targetView.height) / 2

        // The top gap is checked first, so if both edges are inside the bounds, only the top is
        // corrected.
        when {
            topBound < currentRect.top -> {
                cancelAnimations()
                val finalPos = topBound + scaleHeightOffset
                springAnimation.setStartVelocity(velocity).animateToFinalPosition(finalPos)
            }
            currentRect.bottom < bottomBound -> {
                cancelAnimations()
                // Places the scaled bottom on bottomBound: with bottomBound 2000, height 1000 and
                // offset 100, Y ends at 900.
                val finalPos = bottomBound - targetView.height - scaleHeightOffset
                springAnimation.setStartVelocity(velocity).animateToFinalPosition(finalPos)
            }
        }
    }

    private fun cancelAnimations() {
        offsetAnimator.cancel()
        springAnimation.cancel()
        flingAnimation.cancel()
        flingAnimation.removeUpdateListener(updateListener)
    }

    private fun getScaledHitRect(): Rect {
        var currentRect = Rect()
        targetView.getHitRect(currentRect)

        // Shrinks the hit rect to its size at maxScale when scaled beyond it,
        // and adjusts it by the size difference when scaled below 1.
        if (maxScale < targetView.scaleY) {
            // Example: hit height 1600 at scaleY 2 with maxScale 1.5 gives 1200, so 200 is trimmed
            // from top and bottom.
            val scaleWidth = currentRect.width() * (maxScale / targetView.scaleY)
            val scaleHeight = currentRect.height() * (maxScale / targetView.scaleY)
            val offsetVertical = ((currentRect.height() - scaleHeight) / 2).toInt()
            val offsetHorizontal = ((currentRect.width() - scaleWidth) / 2).toInt()

            currentRect = Rect(
                currentRect.left + offsetHorizontal,
                currentRect.top + offsetVertical,
                currentRect.right - offsetHorizontal,
                currentRect.bottom - offsetVertical)
        } else if (targetView.scaleY < 1f) { // TODO: Better way?
            // Integer half of the gap between the unscaled size and the hit rect, e.g. height 1000
            // and hit height 800 give 100.
            val offsetScaleVertical = ((targetView.height - currentRect.height()) / 2)
            val offsetScaleHorizontal = ((targetView.width - currentRect.width()) / 2)

            currentRect = Rect(
                currentRect.left + offsetScaleHorizontal,
                currentRect.top + offsetScaleVertical,
                currentRect.right - offsetScaleHorizontal,
                currentRect.bottom - offsetScaleVertical)
        }
        return currentRect
    }

    private fun isOutOfBounds(rect: Rect): Boolean {
        return topBound < rect.top || rect.bottom < bottomBound
    }

    // Springs from zero velocity only if an edge is inside the bounds; otherwise the view stays
    // where it is.
    override fun settle() {
        val currentRect = getScaledHitRect()

        if (isOutOfBounds(currentRect)) {
            springToEdge(currentRect)
        }
    }

    override fun fling(velocity: Float) {
        cancelAnimations()
        // Attached after cancelAnimations has removed it, so the fling holds at most one copy.
        flingAnimation.addUpdateListener(updateListener)
        flingAnimation.setStartVelocity(velocity).start()
    }

    override fun nudge(distance: Float) {
        cancelAnimations()
        // A single value animates from the current translationY, so the view moves by distance
        // relative to where it is.
        offsetAnimator.setFloatValues(targetView.translationY + distance)
        offsetAnimator.start()
    }
}
