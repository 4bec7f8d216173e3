package app.overscroll

/**
 * Moves a view back within its bounds after a gesture: settle after a drag, fling with a velocity, and
 * an immediate move by a distance (nudge on the vertical effect, scrollBy on the horizontal one).
 */
interface OverscrollDriver {
    fun settle()

    fun fling(velocity: Float)

    fun nudge(distance: Float): Unit = scrollBy(distance)

    fun scrollBy(offset: Float): Unit = nudge(offset)
}
