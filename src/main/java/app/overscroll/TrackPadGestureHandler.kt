/*
 * Turns raw touches on one view into calls on a TrackPadListener once attachTouchListener has been
 * called. Each MotionEvent goes first to a gesture detector, which reports scroll and fling, and
 * then to a scale detector, which reports pinch. An ACTION_UP also reports onTouchUp.
 */
package app.overscroll

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.view.GestureDetectorCompat

class TrackPadGestureHandler(
        private val trackPad: View,
        private val actionListener: TrackPadListener) {

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

        // Returning true here lets the gesture detector go on to report scroll and fling for this
        // touch sequence.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onShowPress(e: MotionEvent) = Unit

        override fun onSingleTapUp(e: MotionEvent): Boolean = true

        // The detector reports distance as the previous position minus the current one, so
        // negating it gives movement in the finger's direction. A 10px drag to the right arrives
        // as distanceX -10 and is forwarded as +10.
        override fun onScroll(e1: MotionEvent?, currentEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // 내부적으로 현재 MotionEvent, 변화량 (음수, 양수 해당 방향으로) 들어옴
            actionListener.onScroll(-distanceX, -distanceY)
            return true
        }

        override fun onLongPress(e: MotionEvent) = Unit

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            actionListener.onFling(velocityX, velocityY)
            return true
        }
    }

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            actionListener.onScale(detector.scaleFactor)
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return super.onScaleBegin(detector)
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
            actionListener.onScaleEnd()
        }
    }

    private val gestureDetector = GestureDetectorCompat(trackPad.context, gestureListener)
    private val scaleDetector = ScaleGestureDetector(trackPad.context, scaleListener)

    private fun handleTouch(view: View, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event) // 리스너 콜백용
        scaleDetector.onTouchEvent(event)
        // The code compares action directly instead of actionMasked, so a secondary finger lifting
        // (ACTION_POINTER_UP) does not match. Only the last finger leaving does.
        if (event.action == MotionEvent.ACTION_UP) {
            actionListener.onTouchUp()
        }
        return true // 내부에서 해당 이벤트 즉시 붙잡아 둠
    }

    fun attachTouchListener() {
        // This replaces any touch listener already set on trackPad.
        trackPad.setOnTouchListener(this::handleTouch)
    }
}
