package com.pelnerio.norlevan.screen.fragment.camerax

import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.pelnerio.norlevan.camerax.utils.setLeftMargin
import com.pelnerio.norlevan.camerax.utils.setTopMargin

class AdjustInsetsTopLeft2(private val fragment: CameraFragment) : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(
        view: View,
        windowInsets: WindowInsetsCompat
    ) {
        // Same rule as AdjustInsetsTopLeft: portrait takes the top inset as top margin, any other
        // orientation takes the left inset.
        if (fragment.requireHostActivity().resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            view.setTopMargin(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
        } else {
            view.setLeftMargin(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).left)
        }
    }
}
