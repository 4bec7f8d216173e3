/*
 * Observable delegate that, after each change to the orientation value, applies it as the target
 * rotation of the preview and video-capture use cases and locks the host activity to the matching
 * screen orientation.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.content.pm.ActivityInfo
import android.view.Surface
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Observable property delegate for latest orientation
 * Updates camera orientation when device orientation changes
 */
class LatestOrientationProperty(initialValue: Int, private val fragment: VideoFragmentNew) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // While recording, the new value is stored but nothing is applied.
        if (fragment.isRecording().not()) {
            fragment.logMessage(" latestOrientation: $newValue")
            fragment.preview?.targetRotation = newValue
            fragment.videoCapture?.targetRotation = newValue
            // ROTATION_90 maps to landscape, ROTATION_270 to reverse landscape, and 0, 180 or any
            // other value to portrait.
            when(newValue) {
                Surface.ROTATION_90  -> fragment.requireHostActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                Surface.ROTATION_270 -> fragment.requireHostActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                else -> {
                    fragment.requireHostActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                }
            }
        }
    }
}
