/*
 * Callback for a tap-to-focus metering request: success reports the tap's coordinates to the
 * fragment, and failure only logs.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.graphics.PointF
import android.view.MotionEvent
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.impl.utils.futures.FutureCallback

class TapToFocusCallback(private val fragment: VideoFragmentNew, private val event: MotionEvent) :
    FutureCallback<FocusMeteringResult> {
    override fun onSuccess(result: FocusMeteringResult?) {
        onFocusSuccess(result)
    }

    override fun onFailure(t: Throwable) {
        fragment.logMessage("${fragment.logTag} onFailure")
    }

    fun onFocusSuccess(res: FocusMeteringResult?) {
        // The result is not inspected, so even a null or unfocused result triggers this.
        fragment.onFocusStart(PointF(event.x, event.y))
    }
}
