package videoutils

import androidx.camera.core.AspectRatio
import androidx.camera.video.Quality
import androidx.camera.video.VideoRecordEvent

/** Helpers of the video screen for the recording qualities and events. */

private fun Quality.isWide(quality: Quality) = quality == Quality.UHD || quality == Quality.FHD || quality == Quality.HD

/** The CameraX aspect ratio of a quality: 16:9 for HD and above, 4:3 for SD. */
fun Quality.aspectRatio(quality: Quality): Int = if (isWide(quality)) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3

/** The quality's frame shape as a layout dimension ratio ("W:H"), turned upright in portrait. */
fun Quality.dimensionRatio(quality: Quality, portrait: Boolean): String {
    val (w, h) = if (isWide(quality)) 16 to 9 else 4 to 3
    return if (portrait) "$h:$w" else "$w:$h"
}

/** A short name of a recording event, for the status line and the log. */
fun VideoRecordEvent.eventLabel(): String = when (this) {
    is VideoRecordEvent.Status -> "Status"
    is VideoRecordEvent.Start -> "Started"
    is VideoRecordEvent.Pause -> "Paused"
    is VideoRecordEvent.Resume -> "Resumed"
    is VideoRecordEvent.Finalize -> if (hasError()) "Stopped ($error)" else "Finalized"
    else -> "Unknown"
}
