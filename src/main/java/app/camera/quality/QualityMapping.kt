/*
 * Maps a CameraX Quality to display values. Both functions read only the quality argument, never
 * the receiver, and throw UnsupportedOperationException for any quality other than UHD, FHD, HD
 * and SD.
 */
package app.camera.quality

import androidx.camera.video.Quality
import org.norlevan.ngn.NgnApplication

/**
 * 종횡비는 가로를 기준으로 쓴다 (reversed 이면 세로 기준으로 뒤집는다)
 */
fun Quality.getAspectRatioText(quality: Quality, reversed: Boolean): String {
    val ratio = when (quality) {
        in arrayOf(Quality.UHD, Quality.FHD, Quality.HD) -> 16 to 9
        Quality.SD -> 4 to 3
        else -> throw UnsupportedOperationException()
    }
    // For example, FHD with reversed true gives "9:16".
    return if (reversed) "${ratio.second}:${ratio.first}" else "${ratio.first}:${ratio.second}"
}

fun Quality.getQualityText(quality: Quality): Int {
    // SD is tested first. When the isHuawei branch applies, it returns 0 for every other quality,
    // unsupported ones included, so the throw is never reached.
    val index = when {
        quality == Quality.SD -> 0
        // NgnApplication.isHuawei() 이면 HD 이상도 0 으로 한정한다.
        NgnApplication.isHuawei() -> 0
        quality in arrayOf(Quality.UHD, Quality.FHD, Quality.HD) -> 1
        else -> throw UnsupportedOperationException()
    }
    return index
}
