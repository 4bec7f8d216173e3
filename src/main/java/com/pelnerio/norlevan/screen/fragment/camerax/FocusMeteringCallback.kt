/*
 * Callback for a focus-and-metering future started by a touch: on success it passes the touch
 * point to the fragment, and on failure it only logs.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.graphics.PointF
import android.view.MotionEvent
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.impl.utils.futures.FutureCallback

class FocusMeteringCallback(
    private val fragment: CameraFragment,
    private val event: MotionEvent
) : FutureCallback<FocusMeteringResult> {
    override fun onSuccess(result: FocusMeteringResult?) {
        handleFocusResult(result)
    }

    private fun handleFocusResult(result: FocusMeteringResult?) {
        // The result, even when null, is not inspected; only the stored event's x and y are used.
        fragment.onFocusStart(PointF(event.x, event.y))
    }

    override fun onFailure(t: Throwable) {
        fragment.logMessage(" onFailure")
    }
}
