/*
 * Reads a saved video's duration with MediaPlayer, then registers the file in the gallery through
 * MediaFileHelper and logs whether that succeeded.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.media.MediaPlayer
import android.net.Uri
import app.util.MediaFileHelper
import org.norlevan.ngn.utils.AppLog
import java.io.File

internal fun ExternalCameraFragment.saveFileResult(fileOutput: File, uri: Uri, videoPath: String) {
    // Stays 0 when the file can't be opened or read, since any exception is caught.
    var duration = 0L
    try {
        val mp = MediaPlayer.create(requireActivity(), Uri.fromFile(fileOutput))
        duration = mp.duration.toLong()
        mp.release()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // Name and size come from the file itself.
    val insertSuccess = MediaFileHelper.updateVideoInGallery(
        requireActivity(),
        uri,
        mediaDirectory,
        videoPath,
        fileOutput.name,
        fileOutput.length(),
        duration,
    )
    AppLog.log("===> save video result ? $insertSuccess, file = $videoPath, uri = $uri, duration = $duration")
}
