/*
 * Mirrors the microphone flag onto the mute button by passing each new value to its
 * setMicrophoneOn.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class MicrophoneObserver(initialValue: Boolean, private val fragment: VideoFragmentNew) :
    ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        fragment.binding.btnMute.setMicrophoneOn(newValue)
    }
}
