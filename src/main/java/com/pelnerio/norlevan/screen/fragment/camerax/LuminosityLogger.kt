/*
 * Logs each average luminosity and analysis count at debug level under the fragment's log tag.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.util.Log

class LuminosityLogger(private val fragment: CameraFragment) : (Double, Int) -> Unit {
    override fun invoke(lum: Double, nbOfAnalyze: Int) {
        Log.d(fragment.logTag, "Average luminosity: $lum - $nbOfAnalyze")
    }
}
