/*
 * Only while isPreviewFailed is set, calls y0 then r on usbCameraHelper.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

internal fun ExternalCameraFragment.onPreviewFrameDecodeFail() {
    if (isPreviewFailed) {
        usbCameraHelper!!.y0()
        usbCameraHelper!!.r()
    }
}
