/*
 * Probes which cameras can bind and which video qualities each records, storing the results on the
 * fragment. It unbinds everything, gets an ultra-wide selector, binds each candidate in turn to
 * read its qualities, then marks the ultra-wide entry with its zoom values and picks a starting
 * quality index.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.concurrent.futures.await

/**
 * Coroutine for setting up the camera
 * Sets up camera capabilities and available cameras
 */
class CameraSetupCoroutine(private val vfn: VideoFragmentNew) {

    suspend fun run() {
        val provider = ProcessCameraProvider.getInstance(vfn.requireContext()).await()
        // Clears earlier bindings so each probe below starts from an unbound provider.
        provider.unbindAll()
        val selection = vfn.selectUltraWideLen(provider, "", CameraSelector.DEFAULT_BACK_CAMERA)
        for (camSelector in arrayOf(
            CameraSelector.DEFAULT_BACK_CAMERA,
            CameraSelector.DEFAULT_FRONT_CAMERA,
            selection.cameraSelector
        )) {
            try {
                // A null ultra-wide selector or a missing camera is skipped, so list positions
                // follow only the cameras found.
                if (camSelector != null && provider.hasCamera(camSelector)) {
                    val camera = provider.bindToLifecycle(vfn.requireActivity(), camSelector)
                    // Keeps only UHD, FHD, HD and SD, in the order the camera reports them.
                    QualitySelector
                        .getSupportedQualities(camera.cameraInfo)
                        .filter { quality ->
                            listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD).contains(quality)
                        }
                        .also { videoQualities ->
                            vfn.cameraCapabilities.add(VideoFragmentNew.CameraCapability(camSelector, videoQualities))
                        }
                }
            } catch (exc: Exception) {
                vfn.logMessage("${vfn.logTag} Camera Face $camSelector is not supported")
            }
        }
        selection.cameraSelector?.let {
            vfn.cameraCapabilities.forEachIndexed { index, cameraCapability ->
                vfn.logMessage("${vfn.logTag} quality size = ${cameraCapability.qualities.size} -- cameraIndex = $index")
                if (cameraCapability.camSelector == it) {
                    vfn.ultraWideIndex = index
                    vfn.baseZoomRatio = selection.maxZoomRatio
                    vfn.minZoom = 0.5f
                }
            }
        }
        vfn.logMessage(
            "${vfn.logTag} cameraCapabilities = ${vfn.cameraCapabilities.size} -- cameraUltraideIndex = ${vfn.ultraWideIndex}"
        )
        if (vfn.cameraCapabilities.size > 0) {
            // indexOf gives -1 when the preferred quality is absent; for example, qualities [FHD,
            // HD] with preference UHD fall back to index 0.
            vfn.qualityIndex = vfn.cameraCapabilities[vfn.cameraIndex].qualities.indexOf(vfn.preferQuality)
            if (vfn.qualityIndex == -1) vfn.qualityIndex = 0
        }
    }
}
