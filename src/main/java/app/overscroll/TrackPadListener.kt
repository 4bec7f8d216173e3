package app.overscroll

/**
 * Receives what TrackPadGestureHandler reads from the touches on its track pad.
 */
interface TrackPadListener {
    fun onScroll(distanceX: Float, distanceY: Float)

    fun onFling(velocityX: Float, velocityY: Float)

    fun onScale(factor: Float)

    fun onScaleEnd()

    fun onTouchUp()
}
