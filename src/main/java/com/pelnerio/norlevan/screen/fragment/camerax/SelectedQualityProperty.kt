package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.camera.video.Quality
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Observable property delegate for selected quality
 * Updates quality label when quality changes
 */
class SelectedQualityProperty(initialValue: Quality, private val fragment: VideoFragmentNew) : ObservableProperty<Quality>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Quality, newValue: Quality) {
        // Assigning null throws here, so this property must only ever receive a non-null quality.
        fragment.updateQualityLabel(newValue)
    }
}
