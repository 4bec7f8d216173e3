/*
 * Post-processes a saved JPEG in place: it fixes rotation, optionally rescales, shrinks until the
 * size limit is met, then on the main thread passes the file to the watermark or the result path.
 * Every step overwrites the same path, so one File object serves throughout.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import app.util.UiHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processSavedImage(
    fragment: CameraFragment,
    path: String
) {
    UiHelper.rotateIfNeedAndOverwrite(
        fragment.requireHostActivity(), path
    )
    fragment.logMessage(" onImageSaved:  - $path ${fragment.isCameraReady}")
    if (fragment.isWatermarkEnabled()) {
        UiHelper.scaleAndWriteImage(path, 100, 1024)
    }
    var file = File(path)

    // Shrink width and quality step by step until the file fits the size limit
    if (fragment.getMaxFileSizeKb() != -1) {
        var quality = fragment.getJpegQuality()
        var width = fragment.aspectPhotoSize.width
        do {
            try {
                // The step size depends on the excess: with a 500 KB limit, 1200 KB removes a
                // fifth of the width, 800 KB a tenth, and 600 KB a fifteenth.
                val currentDivider =
                    if ((((file.length() / 1024) - fragment.getMaxFileSizeKb())) > fragment.getMaxFileSizeKb())
                        5
                    else if (((file.length() / 1024) - fragment.getMaxFileSizeKb()) > fragment.getMaxFileSizeKb() / 2)
                        10
                    else
                        15
                width -= width / currentDivider
                quality = (quality - 2).coerceAtLeast(0)

            } catch (e: Exception) {
            }
            // As a do-while, at least one pass runs; the loop then repeats until the file fits or
            // quality reaches 0.
            UiHelper.scaleAndWriteImage(path, quality, width)
        } while ((file.length() / 1024) > fragment.getMaxFileSizeKb() && quality > 0)
    }


    // With watermarking on, a ready camera leads to applyWatermark and otherwise to
    // handleCapturedPhoto; without it, the path goes to onWatermarkPhotoSaved.
    withContext(Dispatchers.Main) {
        if (fragment.isWatermarkEnabled()) {
            if (fragment.isCameraReady)
                fragment.applyWatermark(file = file)
            else
                fragment.handleCapturedPhoto(file.absolutePath)
        } else
            fragment.onWatermarkPhotoSaved(file.absolutePath)


    }
}
