/*
 * Holds one labelled set of color resources with a default pick, and maps picker slots to color
 * ints or names. For non-base use, a 14-color set shows as 16 slots: slots 10 and 11 resolve to
 * null and later slots shift down by two. getColorCount, getColor and getColorName all go through
 * that mapping.
 */
package app.colors

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnerio.facepro.R
import java.util.Locale

class ColorGroup(selectedIndex: Int, private val labelRes: Int, vararg resColors: Int) {

    var selectedIndex = selectedIndex
        private set
    private val colors = resColors
    /**
     * Resolved once at construction; a selectedIndex outside the color list throws here.
     */
    private val defaultColorRes = resColors[selectedIndex]

    /**
     * Example for an extended palette: slot 5 stays 5, slots 10 and 11 give -1, and slot 13 gives
     * 11.
     */
    private fun adjustIndex(isBaseColor: Boolean, colorIndex: Int): Int {
        var index = colorIndex
        if (isExtendedPalette(isBaseColor)) {
            if (colorIndex > 9) {
                if (colorIndex > 11) {
                    index -= 2
                } else {
                    index = -1
                }
            }
        }
        return index
    }

    private fun isExtendedPalette(isBaseColor: Boolean) = !isBaseColor && (colors.size == 14)

    fun applyToView(view: View) {
        // This is an identity comparison, since the class defines no equals. The black-and-white
        // group gets a vector drawable instead of a filled circle.
        if (this == ColorPalettes.blackAndWhite()) {
            view.background = VectorDrawableCompat.create(view.context.resources, R.drawable.vector_bw, view.context.theme)
        } else {
            view.setCircleBackground(getDefaultColor(view.context), false)
        }
    }

    /**
     * Returns the first raw list position whose resolved color matches, or -1 for null or no
     * match. The position is not remapped to extended slots.
     */
    fun indexOfColor(context: Context, color: Int?): Int {
        var index = -1

        if (color != null) {
            for (i in colors.indices) {
                val c = ContextCompat.getColor(context, colors[i])

                if (c == color) {
                    index = i
                    break
                }
            }
        }

        return index
    }

    fun getColorCount(isBaseColor: Boolean) = if (isExtendedPalette(isBaseColor)) colors.size + 2 else colors.size

    fun getColor(context: Context, isBaseColor: Boolean, colorIndex: Int): Int? {
        var index = adjustIndex(isBaseColor, colorIndex)
        return if (index == -1) null else ContextCompat.getColor(context, colors[index])
    }

    fun getColorName(context: Context, isBaseColor: Boolean, colorIndex: Int): String? {
        var index = adjustIndex(isBaseColor, colorIndex)
        return if (index == -1) null else ColorUtils.getEntrySuffix(context, colors[index])
    }

    fun getUpperCaseLabel(context: Context) = context.getString(labelRes).uppercase(Locale.getDefault())

    fun getDefaultColor(context: Context) = ContextCompat.getColor(context, defaultColorRes)
}
