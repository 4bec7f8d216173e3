package com.pelnerio.norlevan.screen.fragment.camerax

import android.app.Activity
import android.view.OrientationEventListener
import android.view.Surface

class OrientationListener(private val fragment: VideoFragmentNew, activity: Activity) :
    OrientationEventListener(activity) {

    override fun onOrientationChanged(orientation: Int) {
        // We keep the last known orientation. So if the user first orient
        // the camera then point the camera to floor or sky, we still have
        // the correct orientation.
        if (orientation == ORIENTATION_UNKNOWN) return
        // Maps device tilt in degrees to a display rotation; for example 90 degrees falls in
        // 45..134 and gives ROTATION_270.
        val newRotation = when (orientation) {
            in 45..134 -> Surface.ROTATION_270
            in 135..224 -> Surface.ROTATION_180
            in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }

        // Only a change of quadrant is logged and stored, so small tilts within a range do
        // nothing.
        if (newRotation == fragment.latestOrientation) {
            return
        }

        fragment.logMessage(" onOrientationChanged: $newRotation")
        fragment.latestOrientation = newRotation
    }
}
