package com.pelnerio.norlevan.screen.fragment.camerax

import com.pelnerio.facepro.R

/**
 * Coroutine for navigating to external camera
 * Handles navigation to external camera fragment from video
 */
class NavigateToExternalCameraCoroutine(private val vfn: VideoFragmentNew) {

    suspend fun run() {
        // The fragment's arguments are passed as they are and may be null.
        vfn.navController.navigate(R.id.action_video_to_external_camera, vfn.arguments)
    }
}
