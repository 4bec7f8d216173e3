/*
 * Delegated Boolean property whose assignments only switch the HDR button icon; it changes no
 * camera setting, and the initial value sets no icon.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import com.pelnerio.facepro.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class HdrToggleProperty(
    initialValue: Boolean,
    private val fragment: CameraFragment
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.binding.btnHdr.setImageResource(
            if (newValue) R.drawable.ic_hdr_on else R.drawable.ic_hdr_off
        )
    }
}
