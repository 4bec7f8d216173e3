/*
 * Keeps a zoom value that updates the fragment's zoom labels after every assignment. Above 3 the
 * max label is shown with the formatted value. From just above 1 up to 3 the 3x label is shown
 * with the value and the max label is hidden. At 1 or below the 3x label is hidden.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.view.View

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ZoomLabelProperty(initialValue: Float, fragment: CameraFragment) : ObservableProperty<Float>(initialValue) {

    private val fragment: CameraFragment

    init {
        this.fragment = fragment
    }

    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
        if (newValue > 3F) {
            // The 3x label is left as it was here, so after 2.5 then 4 it still shows the text for
            // 2.5.
            with(fragment.binding.tvZoomMax) {
                visibility = View.VISIBLE
                text = fragment.formatZoom(newValue)
            }
        } else if (newValue <= 3F && newValue > 1F){
            fragment.binding.tvZoom3x.visibility = View.VISIBLE
            fragment.binding.tvZoom3x.text = fragment.formatZoom(newValue)
            fragment.binding.tvZoomMax.visibility = View.GONE
        } else {
            // tvZoomMax is not hidden here, so a direct jump from above 3 to 1 or below leaves
            // it visible.
            fragment.binding.tvZoom3x.visibility = View.GONE
        }
    }
}
