/*
 * Applies the top system-bar inset to a view through applyTopInset in every orientation, as a
 * (View, WindowInsetsCompat) -> Unit handler.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.pelnerio.norlevan.camerax.utils.applyTopInset

class AdjustInsetsTop : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(
        view: View,
        windowInsets: WindowInsetsCompat
    ) {
        view.applyTopInset(windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
    }
}
