/*
 * Moves a view horizontally for overscroll. scrollBy shifts it at once, fling lets it coast with
 * friction, and settle springs it back when its scaled edges no longer cover the leftBound to
 * rightBound span. A translationX ObjectAnimator, a FlingAnimation and a SpringAnimation all act
 * on the same view, and each of these calls cancels all three before starting one. During a fling,
 * an update listener checks the bounds on every frame and hands over to the spring with the
 * fling's current velocity.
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

class TranslationSpringAnimator(
        private val targetView: View,
        private val leftBound: Float,
        private val rightBound: Float,
        private val maxScale: Float,
        private val spring: SpringAnimation,
        private val fling: FlingAnimation,
        private val animator: ObjectAnimator
) : OverscrollDriver {

    /**
     * Every instance made through this constructor gets its own copy of the companion's
     * translationAnimator, and init points it at this view.
     */
    constructor(targetView: View, leftBound: Float, rightBound: Float, maxScale: Float) : this(
            targetView, leftBound, rightBound, maxScale,
            SpringAnimation(targetView, xProperty).setSpring(springForce),
            FlingAnimation(targetView, DynamicAnimation.X).setFriction(3f),
            translationAnimator.clone()
    )

    /**
     * Kept in a field so that cancelAnimations can remove this same instance. It is only ever
     * attached to the fling.
     */
    private val updateListener = DynamicAnimation.OnAnimationUpdateListener(this::onSpringUpdate)

    init {
        animator.target = targetView
    }

    override fun settle() {
        val bounds = getScaledBounds()
        if (isOutOfBounds(bounds)) {
            animateIntoBounds(bounds)
        }
    }

    override fun fling(velocity: Float) {
        cancelAnimations()
        // cancelAnimations has just removed the listener, so it is attached at most once while the
        // fling runs.
        fling.apply {
            addUpdateListener(updateListener)
            setStartVelocity(velocity).start()
        }
    }

    override fun scrollBy(offset: Float) {
        cancelAnimations()
        // With the companion template's zero duration and null interpolator, this jumps straight
        // to the new translationX.
        animator.setFloatValues(targetView.translationX + offset)
        animator.start()
    }

    /**
     * Starts from the hit rect, which includes the view's scale and translation. Above maxScale,
     * the rect is trimmed around its center to the size it would have at maxScale. A 100px-wide
     * view at scale 3 on both axes with maxScale 2 has a 300px rect, 300 - 300*(2/3) = 100, so 50
     * is cut from each side, leaving 200.
     */
    private fun getScaledBounds(): Rect {
        var result = Rect()
        targetView.getHitRect(result)
        if (maxScale < targetView.scaleX) {
            // 현재 비율 기준 높이 추정
            val expectedHeight = result.height() - result.height() * (maxScale / targetView.scaleY)
            val expectedWidth = result.width() - result.width() * (maxScale / targetView.scaleY)

            result = Rect(
                    result.left + (expectedWidth / 2).toInt(),
                    result.top + (expectedHeight / 2).toInt(),
                    result.right - (expectedWidth / 2).toInt(),
                    result.bottom - (expectedHeight / 2).toInt()
            )
        }
        else if(targetView.scaleX < 1.0f) {
            // 전체 사이즈 - 변경 후, 값의 절반씩 bound 를 축소시킨다
            val expectedHeight = (targetView.height - result.height()) / 2
            val expectedWidth = (targetView.width - result.width()) / 2
            result = Rect(
                    result.left + expectedWidth,
                    result.top + expectedHeight,
                    result.right - expectedWidth,
                    result.bottom - expectedHeight
            )
        }
        return result
    }

    /**
     * True when a gap opens inside the span: the left edge sits right of leftBound, or the right
     * edge sits left of rightBound. Overhanging past a bound counts as in bounds.
     */
    private fun isOutOfBounds(bounds: Rect) = leftBound < bounds.left || bounds.right < rightBound

    /**
     * Uses the scale the bounds were projected to. boundsChangeWidth is half the extra width at
     * that scale: width 100 at scale 2 gives 50, so a left gap springs X to leftBound + 50. The
     * left edge is checked first, so when both edges show a gap, the left one wins.
     */
    private fun animateIntoBounds(bounds: Rect, velocity: Float = 0f) {
        val scale = if (maxScale < targetView.scaleX) maxScale
                    else if (targetView.scaleX < 1.0f) 1.0f
                    else targetView.scaleX
        val boundsChangeWidth = ((targetView.width * scale) - targetView.width) / 2

        when {
            leftBound < bounds.left -> {
                cancelAnimations()
                spring
                        .setStartVelocity(velocity)
                        .animateToFinalPosition(leftBound + boundsChangeWidth)
            }
            bounds.right < rightBound -> {
                cancelAnimations()
                spring
                        .setStartVelocity(velocity)
                        .animateToFinalPosition(rightBound - targetView.width - boundsChangeWidth)
            }
        }
    }

    /**
     * Called on every fling frame. Once the edges leave the span, it switches to the spring and
     * passes on the fling velocity so the motion stays continuous.
     */
    private fun onSpringUpdate(animation: DynamicAnimation<*>, value: Float, velocity: Float) {
        val bounds = getScaledBounds()
        if (isOutOfBounds(bounds)) {
            animateIntoBounds(bounds, velocity)
        }
    }

    private fun cancelAnimations() {
        animator.cancel()
        spring.cancel()
        fling.cancel()
        // Without this removal, a cancelled fling's listener would stay attached and pile up with
        // the one added on the next fling.
        fling.removeUpdateListener(updateListener)
    }

    companion object {
        private val translationAnimator = ObjectAnimator().apply {
            setProperty(View.TRANSLATION_X)
            interpolator = null
            duration = 0L
        }

        private val xProperty = object : FloatPropertyCompat<View>("X") {
            override fun getValue(view: View) = view.x
            override fun setValue(view: View, value: Float) {
                view.x = value
            }
        }

        /**
         * Stiffness 50 equals SpringForce.STIFFNESS_VERY_LOW. Damping ratio 1 is critical damping,
         * so the view returns without overshooting.
         */
        private val springForce = SpringForce().setStiffness(50f).setDampingRatio(1f)
    }
}
