/*
 * Sets a view's margin from the system-bar insets, choosing the edge from the host activity's
 * current orientation: bottom in portrait, right otherwise.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.pelnerio.norlevan.camerax.utils.setBottomMargin
import com.pelnerio.norlevan.camerax.utils.setRightMargin

class AdjustInsetsBottomRight(private val fragment: CameraFragment) : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(
        view: View,
        windowInsets: WindowInsetsCompat
    ) {
        // Landscape and any other orientation value take the else branch, so only the right margin
        // is set and the bottom margin keeps its earlier value.
        if (fragment.requireHostActivity().resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            view.setBottomMargin(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
        } else {
            view.setRightMargin(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).right)
        }
    }
}
