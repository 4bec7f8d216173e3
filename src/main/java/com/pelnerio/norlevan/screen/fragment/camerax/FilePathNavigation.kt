package com.pelnerio.norlevan.screen.fragment.camerax

import android.net.Uri
import androidx.core.net.toFile
import com.pelnerio.facepro.R

/**
 * Coroutine for navigating to preview with file path
 * Handles navigation to preview fragment with video file path
 */
class FilePathNavigation(private val vfn: VideoFragmentNew, private val savedUri: Uri) {

    suspend fun run() {
        // toFile only accepts a file-scheme URI; any other scheme throws before navigation
        // happens.
        vfn.requireArguments().putString("filePath", savedUri.toFile().absolutePath)
        vfn.navController.navigate(R.id.action_video_to_preview, vfn.requireArguments())
    }
}
