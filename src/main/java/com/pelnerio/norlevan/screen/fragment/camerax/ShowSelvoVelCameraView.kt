package com.pelnerio.norlevan.screen.fragment.camerax

import android.view.View

internal fun ExternalCameraFragment.showSelvoVelCameraView() {
    this.getCameraPreviewView()?.run {
        this.visibility = View.VISIBLE
        // Keep the camera view behind the other layers.
        this.z = -1f
        // Elevation also affects drawing order, so both are set negative.
        this.elevation = -1f
    }
}
