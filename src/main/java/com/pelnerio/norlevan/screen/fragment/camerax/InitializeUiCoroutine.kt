package com.pelnerio.norlevan.screen.fragment.camerax

/**
 * Coroutine launched from the UI setup
 * Rebinds the camera use cases
 */
class InitializeUiCoroutine(private val vfn: VideoFragmentNew) {

    suspend fun run() {
        // Use cases are rebound once UI setup has finished.
        vfn.bindCaptureUsecase()
    }
}
