/*
 * Runs after each change of the back-camera flag: it picks a camera index (the ultra-wide one only
 * when the new value is true and the ultra-wide flag is set), then a quality index for that
 * camera, then rebinds capture in a coroutine on the view lifecycle scope.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class BackCameraObserver(initialValue: Boolean, private val fragment: VideoFragmentNew):
    ObservableProperty<Boolean>(initialValue){
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.qualityInit = false

        fragment.cameraIndex = if(newValue && fragment.useUltraWideLen) fragment.ultraWideIndex else
            fragment.findCameraIndex()

        fragment.logMessage("${fragment.logTag} isUsingBackCamera @observer cameraIndex = ${fragment.cameraIndex} ${fragment.ultraWideIndex} ${newValue}")

        fragment.qualityIndex =
            fragment.cameraCapabilities[fragment.cameraIndex].qualities.indexOf(fragment.preferQuality)
        // indexOf gives -1 when this camera lacks the preferred quality, so the first listed
        // quality is used instead.
        if (fragment.qualityIndex == -1) {
            fragment.qualityIndex = 0
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.bindCaptureUsecase()
        }
    }
}
