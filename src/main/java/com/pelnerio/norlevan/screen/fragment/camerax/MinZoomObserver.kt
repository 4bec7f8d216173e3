/*
 * After the minimum zoom changes, logs it and shows the 0.5x preset label only if ultraWideIndex
 * is not -1 and the back camera is in use; the new value is only logged and does not set the label
 * text.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.view.View

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class MinZoomObserver(initialValue: Float, private val fragment: VideoFragmentNew) :
    ObservableProperty<Float>(initialValue){
    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
        fragment.logMessage("${fragment.logTag} min zoom $newValue")
        if (fragment.ultraWideIndex != -1 && fragment.isUsingBackCamera) {
            fragment.binding.zoomHalf.visibility = View.VISIBLE
            fragment.binding.zoomHalf.text = fragment.formatZoom(0.5F)
        } else fragment.binding.zoomHalf.visibility = View.GONE
    }
}
