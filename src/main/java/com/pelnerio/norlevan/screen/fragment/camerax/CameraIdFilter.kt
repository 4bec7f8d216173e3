/*
 * A CameraX camera filter that passes the camera list and the shared, mutable index holder to
 * BaseFragment.filterCamerasById and returns its result.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.camera.core.CameraFilter
import androidx.camera.core.CameraInfo

import kotlin.jvm.internal.Ref

class CameraIdFilter(val cameras: List<CameraItem>, val index: Ref.IntRef) : CameraFilter {
    override fun filter(cameraInfos: MutableList<CameraInfo>): MutableList<CameraInfo> {
        return BaseFragment.filterCamerasById(cameras, index, cameraInfos)
    }

}
