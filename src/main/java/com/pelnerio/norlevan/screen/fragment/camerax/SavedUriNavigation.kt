package com.pelnerio.norlevan.screen.fragment.camerax

import android.net.Uri
import com.pelnerio.facepro.R

/**
 * Coroutine for navigating to preview with saved URI
 * Handles navigation to preview fragment with video URI
 */
class SavedUriNavigation(private val vfn: VideoFragmentNew, private val savedUri: Uri) {

    suspend fun run() {
        // The URI is written into this fragment's own arguments bundle, which is then passed on to
        // the preview destination.
        vfn.requireArguments().putString("argsUri",savedUri.toString())
        vfn.navController.navigate(R.id.action_video_to_preview, vfn.requireArguments())
    }
}
