/*
 * Delegated Boolean property for the grid overlay; each assignment updates both the grid button
 * icon and the grid lines' visibility.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.view.View
import com.pelnerio.facepro.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GridToggleProperty(
    initialValue: Boolean,
    private val fragment: CameraFragment
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.binding.btnGrid.setImageResource(
            if (newValue) R.drawable.ic_grid_on else R.drawable.ic_grid_off
        )
        // GONE, not INVISIBLE, so the hidden grid takes no layout space.
        fragment.binding.gridLines.visibility = if (newValue) View.VISIBLE else View.GONE
    }
}
