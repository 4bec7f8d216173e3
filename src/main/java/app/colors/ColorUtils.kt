/*
 * Stateless helpers that choose black or white text for a background by alpha and weighted
 * luminance, and keep the part of a resource entry name after its first underscore.
 */
package app.colors

import android.content.Context
import android.graphics.Color

object ColorUtils {

    private val invertMatrix = floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f)

    @JvmStatic
    fun invertedLuminance(color: Int) = 1.0 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255
    
    fun contrastingTextColor(color: Int): Int {
        val alpha = Color.alpha(color)
        // Alpha at or below 102 gives black; otherwise white when inverted luminance is above 0.2.
        return if (alpha <= 102f) return Color.BLACK else if (invertedLuminance(color) > 0.2f) Color.WHITE 
        else Color.BLACK
    }

    fun getEntrySuffix(context: Context, colorId: Int): String {
        val name = context.resources.getResourceEntryName(colorId)
        var index = name.indexOf("_")

        return name.substring(index + 1, name.length)
    }
}
