/*
 * Turns device tilt readings into a display rotation and stores it on the fragment, logging only
 * when that rotation changes.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.app.Activity
import android.view.OrientationEventListener
import android.view.Surface

class OrientationListener(private val fragment: CameraFragment, context: Activity)
    : OrientationEventListener(context) {
    override fun onOrientationChanged(i: Int) {
        // An unknown reading is dropped, so the last stored rotation stays.
        if (i == ORIENTATION_UNKNOWN) {
            return
        }
        // Maps the device angle in degrees to a display rotation
        var newOrientation = when (i) {
            in 45..134 -> Surface.ROTATION_270
            in 135..224 -> Surface.ROTATION_180
            in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        // For example, 100 gives ROTATION_270, while 10 and 330 both reach the else branch and
        // give ROTATION_0; a reading in the same band as before stops here.
        if (newOrientation == fragment.latestOrientation)
            return

        fragment.logMessage(" onOrientationChanged: $newOrientation")
        fragment.latestOrientation = newOrientation
    }
}
