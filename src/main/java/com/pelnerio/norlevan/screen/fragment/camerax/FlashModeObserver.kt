/*
 * Keeps the flash button icon in step with the flash mode property, choosing the drawable from the
 * new CameraX ImageCapture flash mode after every assignment.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.camera.core.ImageCapture

import com.pelnerio.facepro.R

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class FlashModeObserver(initialValue: Int, private val fragment: VideoFragmentNew) :
    ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // Any value other than the three ImageCapture constants shows the flash-off icon, the same
        // as FLASH_MODE_OFF.
        fragment.binding.btnFlash.setImageResource(when (newValue) {
            ImageCapture.FLASH_MODE_AUTO -> R.drawable.ic_flash_auto
            ImageCapture.FLASH_MODE_ON -> R.drawable.ic_flash_on
            ImageCapture.FLASH_MODE_OFF -> R.drawable.ic_flash_off
            else -> R.drawable.ic_flash_off
        })
    }
}
