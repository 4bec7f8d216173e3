/*
 * Delegated Int property holding an ImageCapture flash mode; each assignment swaps the flash
 * button icon, while the initial value sets no icon.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.camera.core.ImageCapture
import com.pelnerio.facepro.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class FlashModeProperty(
    initialValue: Int,
    private val fragment: CameraFragment
) : ObservableProperty<Int>(initialValue) {
    /**
     * Runs after every assignment, even an unchanged value; AUTO and ON get their own icons, and
     * any other value shows the off icon.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        fragment.binding.btnFlash.setImageResource(
            when (newValue) {
                ImageCapture.FLASH_MODE_AUTO -> R.drawable.ic_flash_auto
                ImageCapture.FLASH_MODE_ON -> R.drawable.ic_flash_on
                else -> R.drawable.ic_flash_off
            }
        )
    }
}
