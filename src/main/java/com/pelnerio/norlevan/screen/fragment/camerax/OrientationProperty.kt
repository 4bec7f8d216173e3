/*
 * Delegated Int property holding a Surface rotation; each assignment logs it, sets it as the
 * target rotation of the preview and image capture use cases if present, and locks the activity's
 * requested orientation.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.content.pm.ActivityInfo
import android.view.Surface
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OrientationProperty(
    initialValue: Int,
    private val fragment: CameraFragment
) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        fragment.logMessage(" latestOrientation: $newValue")
        // Safe calls skip use cases that are still null, so an early assignment only logs and sets
        // the orientation.
        fragment.preview?.setTargetRotation(newValue)
        fragment.imageCapture?.setTargetRotation(newValue)
        val activity = fragment.requireHostActivity()
        // ROTATION_90 becomes landscape and ROTATION_270 reverse landscape; ROTATION_0,
        // ROTATION_180 and any other value lock to portrait.
        when (newValue) {
            Surface.ROTATION_90 -> activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            Surface.ROTATION_270 -> activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

            else -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
