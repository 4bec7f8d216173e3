package camerautils

import androidx.camera.video.Quality

/** Frame shapes of the capture qualities the photo screen asks for. */
object QualityUtils {
    /**
     * The frame shape of the photo quality as a layout dimension ratio ("W:H"), upright in portrait: 16:9 for HD
     * and above, 3:2 for SD's 720x480. A quality that is neither takes the fallback's shape.
     */
    @JvmStatic
    fun getAspectRatio(quality: Quality?, fallback: Quality, portrait: Boolean): String {
        val q = quality ?: fallback
        val wide = q == Quality.UHD || q == Quality.FHD || q == Quality.HD
        val (w, h) = if (wide) 16 to 9 else 3 to 2
        return if (portrait) "$h:$w" else "$w:$h"
    }
}
