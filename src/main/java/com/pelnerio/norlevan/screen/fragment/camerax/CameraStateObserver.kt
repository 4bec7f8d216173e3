/*
 * Shows a short toast for every camera state update, first naming the state type and then, if the
 * state carries an error, naming the error. The observer is a plain function of one CameraState,
 * so it can be passed wherever such a callback is taken. All toasts use the owning fragment's
 * context.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.widget.Toast

import androidx.camera.core.CameraState

class CameraStateObserver(private val fragment: CameraFragment) : (CameraState) -> Unit {
    override fun invoke(state: CameraState) {
        // Types not listed fall to the else branch and show nothing.
        when (state.type) {
            CameraState.Type.OPENING ->
                Toast.makeText(fragment.context, "CameraState: Opening", Toast.LENGTH_SHORT).show()
            CameraState.Type.OPEN ->
                Toast.makeText(fragment.context, "CameraState: Open", Toast.LENGTH_SHORT).show()
            CameraState.Type.CLOSING ->
                Toast.makeText(fragment.context, "CameraState: Closing", Toast.LENGTH_SHORT).show()
            CameraState.Type.CLOSED -> Toast
                .makeText(fragment.context, "CameraState: Closed", Toast.LENGTH_SHORT).show()
            CameraState.Type.PENDING_OPEN -> Toast
                .makeText(fragment.context, "CameraState: Pending Open", Toast.LENGTH_SHORT).show()
            else -> Unit
        }

        // The error check is independent of the type branch, so a state that carries an error
        // shows two toasts in a row, for example "CameraState: Closing" then "Camera in use".
        state.error?.let { error ->
            when (error.code) {
                CameraState.ERROR_STREAM_CONFIG ->
                    Toast.makeText(fragment.context, "Stream config error", Toast.LENGTH_SHORT).show()
                CameraState.ERROR_CAMERA_IN_USE -> Toast.makeText(fragment.context,
                    "Camera in use", Toast.LENGTH_SHORT).show()
                CameraState.ERROR_MAX_CAMERAS_IN_USE -> Toast.makeText(fragment.context,
                    "Max cameras in use", Toast.LENGTH_SHORT).show()
                CameraState.ERROR_OTHER_RECOVERABLE_ERROR -> Toast.makeText(fragment.context,
                    "Other recoverable error", Toast.LENGTH_SHORT).show()
                CameraState.ERROR_CAMERA_DISABLED -> Toast.makeText(fragment.context,
                    "Camera disabled", Toast.LENGTH_SHORT).show()
                CameraState.ERROR_CAMERA_FATAL_ERROR -> Toast.makeText(fragment.context,
                    "Fatal error", Toast.LENGTH_SHORT).show()
                CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED ->
                    Toast.makeText(fragment.context, "Do not disturb mode enabled",
                        Toast.LENGTH_SHORT).show()
            }
        }
    }
}
