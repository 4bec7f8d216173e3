/*
 * Updates the zoom preset labels after the camera's maximum zoom changes, choosing by the new
 * value whether the 3x and max labels show and which of them displays the maximum.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.view.View

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class MaxZoomObserver(initialValue: Float, private val fragment: VideoFragmentNew) :
    ObservableProperty<Float>(initialValue){
    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
        fragment.logMessage("${fragment.logTag} max zoom $newValue")
        // Above 3x, for example 8.0, the max label shows and displays the formatted maximum; the
        // 3x label is left as it was.
        if (newValue > 3.0F) {
            fragment.binding.zoomMax.visibility = View.VISIBLE
            fragment.binding.zoomMax.text = fragment.formatZoom(newValue)
        } else if (newValue <= 3.0F && newValue > 1.0F) {
            fragment.binding.zoomThree.text = fragment.formatZoom(newValue)
            fragment.binding.zoomThree.visibility = View.VISIBLE
            fragment.binding.zoomMax.visibility = View.GONE
        } else {
            // At 1x or below, both labels hide.
            fragment.binding.zoomThree.visibility = View.GONE
            fragment.binding.zoomMax.visibility = View.GONE
        }
    }
}
