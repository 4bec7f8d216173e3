/*
 * Sets the aspect ratio of b()'s view to float width/height, so 1280x720 gives 1.78.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import com.serenegiant.usb.widget.CameraViewInterface

internal fun ExternalCameraFragment.onUsbOpened(width: Int, height: Int) {
    (viewListener.b() as CameraViewInterface).setAspectRatio(width.toFloat() / height)
}
