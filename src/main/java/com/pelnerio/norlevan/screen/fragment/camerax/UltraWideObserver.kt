/*
 * Runs after each change of the ultra-wide flag: it selects the ultra-wide camera index when true,
 * otherwise the index from findCameraIndex, then picks that camera's quality index and rebinds
 * capture. Unlike the back-camera observer, the choice ignores whether the back camera is active,
 * and the coroutine runs in the fragment's lifecycle scope rather than the view's.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class UltraWideObserver(initialValue: Boolean, private val fragment: VideoFragmentNew):
    ObservableProperty<Boolean>(initialValue){
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.qualityInit = false

        fragment.cameraIndex = if(newValue) fragment.ultraWideIndex else fragment.findCameraIndex()

        fragment.logMessage("${fragment.logTag} useUltraWideLen @observer cameraIndex = ${fragment.cameraIndex} ${fragment.ultraWideIndex} ${newValue}")

        fragment.qualityIndex =
            fragment.cameraCapabilities[fragment.cameraIndex].qualities.indexOf(fragment.preferQuality)
        // A preferred quality missing on this camera gives -1, so index 0 is used.
        if (fragment.qualityIndex == -1) {
            fragment.qualityIndex = 0
        }
        fragment.lifecycleScope.launch {
            fragment.bindCaptureUsecase()
        }
    }
}
