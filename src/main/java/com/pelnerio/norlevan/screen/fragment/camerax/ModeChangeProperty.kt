/*
 * Delegated Boolean property whose every assignment restarts the camera and then reapplies layout
 * constraints, whatever the old and new values are.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ModeChangeProperty(
    initialValue: Boolean,
    private val fragment: CameraFragment
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.startCamera()
        fragment.applyConstraints()
    }
}
