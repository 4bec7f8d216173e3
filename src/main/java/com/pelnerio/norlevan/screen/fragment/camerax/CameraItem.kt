package com.pelnerio.norlevan.screen.fragment.camerax

/**
 * A camera of the device by its Camera2 id, as the camera filters pick it.
 */
data class CameraItem(val cameraId: String)
