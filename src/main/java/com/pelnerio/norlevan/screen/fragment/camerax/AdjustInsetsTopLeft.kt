/*
 * Sets a view's margin from the system-bar insets on the opposite edges to the bottom-right
 * handler: top margin in portrait, left margin otherwise.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.pelnerio.norlevan.camerax.utils.setLeftMargin
import com.pelnerio.norlevan.camerax.utils.setTopMargin

class AdjustInsetsTopLeft(private val fragment: CameraFragment) : (View, WindowInsetsCompat) -> Unit {

    override fun invoke(
        view: View,
        windowInsets: WindowInsetsCompat
    ) {


        // Orientation is read from the host activity on every call, so the edge follows the
        // configuration at the moment insets arrive.
        if (fragment.requireHostActivity().resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            view.setTopMargin(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
        } else {
            view.setLeftMargin(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).left)
        }
    }
}
