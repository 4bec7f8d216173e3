/*
 * Delegated Boolean property that maps true to Quality.UHD and false to Quality.FHD and applies
 * the result on each assignment.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.camera.video.Quality
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class VideoQualityProperty(
    initialValue: Boolean,
    private val fragment: CameraFragment
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.applyVideoQuality(if (newValue) Quality.UHD else Quality.FHD)
    }
}
