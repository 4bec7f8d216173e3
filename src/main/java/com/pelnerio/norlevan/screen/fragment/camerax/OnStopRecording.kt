package com.pelnerio.norlevan.screen.fragment.camerax

internal fun ExternalCameraFragment.onStopRecording() {
    showBottomActionsFromFragment(1)
    // The frame sink's timer is stopped only while SelvoVel is connected.
    if (this.isSelvoVelConnected()) {
        getPreviewFrameSink()!!.stopTimer()
    }
}
