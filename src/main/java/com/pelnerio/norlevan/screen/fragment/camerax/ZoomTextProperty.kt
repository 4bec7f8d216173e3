/*
 * Delegated Float property for the zoom level that shows or hides the wide-zoom label on each
 * assignment.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.view.View
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ZoomTextProperty(
    initialValue: Float,
    private val fragment: CameraFragment
) : ObservableProperty<Float>(initialValue) {
    /**
     * The label is hidden only when the value is at least 1 and hasZoomHinted() returns null;
     * otherwise it is shown with the 0.5 zoom text, and NaN counts as not below 1.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) =
        if (!(newValue < 1f) && fragment.hasZoomHinted() == null) {
            fragment.binding.tvZoomWide.visibility = View.GONE
        } else {
            fragment.binding.tvZoomWide.visibility = View.VISIBLE
            fragment.binding.tvZoomWide.text = fragment.formatZoom(0.5f)
        }

}
