/*
 * On close, stops recording; after a preview failure, calls m0 with retryCount.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import com.jiangdg.usbcamera.UVCCameraHelper

internal fun ExternalCameraFragment.onUsbClose(usbCameraHelper: UVCCameraHelper) {
    stopRecording()
    logDebug("SAV AbstractUVCCameraHandler.CameraCallback onClose")
    if (isPreviewFailed) {
        // Cleared first: one failure, one m0 call.
        isPreviewFailed = false
        usbCameraHelper.m0(retryCount)
    }
}
