package app.overscroll

/**
 * A view whose scale follows a pinch and springs back into its allowed range.
 */
interface ScaleTarget {
    fun scaleBy(factor: Float)

    fun restoreScale()
}
