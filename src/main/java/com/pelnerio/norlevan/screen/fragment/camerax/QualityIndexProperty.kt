package com.pelnerio.norlevan.screen.fragment.camerax

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Observable property delegate for quality index
 * Updates selected quality when index changes
 */
class QualityIndexProperty(initialValue: Int, private val fragment: VideoFragmentNew) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // Assumes cameraIndex is valid; an empty capability list makes this lookup throw.
        fragment.cameraCapabilities[fragment.cameraIndex].run {
            // An out-of-range index, including -1, leaves the preferred quality unchanged.
            if (newValue in qualities.indices) {
                fragment.preferQuality = qualities[newValue]
            }
        }
    }
}
