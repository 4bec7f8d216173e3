package com.pelnerio.norlevan.screen.fragment.camerax

/**
 * Coroutine launched when the back/front camera choice changes
 * Rebinds the camera use cases
 */
class BackCameraCheckCoroutine(private val vfn: VideoFragmentNew) {

    suspend fun run() {
        // A camera switch needs a full rebind for the new selector to take effect.
        vfn.bindCaptureUsecase()
    }
}
