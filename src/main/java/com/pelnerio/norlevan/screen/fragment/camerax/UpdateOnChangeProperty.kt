/*
 * Delegated Boolean property that restarts the camera after every assignment, ignoring both
 * values; the initial value triggers nothing.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class UpdateOnChangeProperty(
    initialValue: Boolean,
    private val fragment: CameraFragment
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.startCamera()
    }
}
