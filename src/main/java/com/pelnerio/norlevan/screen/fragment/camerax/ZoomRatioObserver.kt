/*
 * Reacts to a new zoom ratio: it applies the ratio to the camera, either directly while pinch
 * scaling or through a 500 ms animation, then converts it to the value shown to the user and
 * highlights one preset label. With the ultra-wide lens on the back camera, ratios below
 * baseZoomRatio appear between 0.5x and 1x, and ratios from baseZoomRatio to maxZoom are spread
 * over 1x to maxZoom.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.animation.ValueAnimator
import android.widget.TextView

import com.pelnerio.facepro.R

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ZoomRatioObserver(initialValue: Float, private val fragment: VideoFragmentNew) :
    ObservableProperty<Float>(initialValue){
    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
        var useVal = newValue
        // clearId is the id of the label to highlight; -1 matches no child, so every label then
        // gets the unfocused style.
        var clearId = -1
        // While scaling, the ratio goes straight to camera control. Otherwise, unless a boost is
        // pending, an animator from the old to the new value runs, with each frame handled by
        // ZoomRatioAnimatorUpdateListener.
        if (fragment.isScaling)  fragment.camera!!.cameraControl.setZoomRatio(useVal)
        else if(!fragment.isZoomBoosted) {
            val animator = ValueAnimator.ofFloat(oldValue,  newValue)
            animator.setDuration(500)

            //Adding a listener to our value animator
            animator.addUpdateListener(
                ZoomRatioAnimatorUpdateListener(fragment))
            animator.start()
        }
        if (fragment.isUsingBackCamera && fragment.useUltraWideLen && newValue < fragment.baseZoomRatio) {
            clearId = fragment.binding.zoomHalf.id
            // With base 3 and a new value of 2.25: seek = 0.5, percentage = (1.25 / 0.5) / 10 =
            // 0.25, which is rounded up to 0.3, so the display is 0.8x. A ratio of 1 shows 0.5x.
            val seek = ((fragment.baseZoomRatio - 1) / 4)
            val percentage = ((newValue - 1) / seek) / 10
            val zoomUp =
                BigDecimal(percentage.toDouble()).setScale(1, RoundingMode.UP).toFloat()
            fragment.logMessage( "${fragment.logTag} observable: seek = $seek maxZoomOfUltraWide = ${fragment.baseZoomRatio} new = $newValue delta = $percentage useVal = $zoomUp")
            useVal = 0.5F + zoomUp
            // The 0.5x label is the one focused here, so the other labels get their fixed texts
            // back.
            fragment.binding.zoomMax.text = fragment.formatZoom(fragment.maxZoom)
            fragment.binding.zoomThree.text = fragment.formatZoom(3.0F)
            fragment.binding.zoomOne.text = fragment.formatZoom(1.0F)
        } else {
            if (fragment.isUsingBackCamera && fragment.useUltraWideLen) {
                var zoomDecimal: Float
                do {
                    // seek maps [baseZoomRatio, maxZoom] linearly onto a shown range of 1x to
                    // maxZoom. With max 10 and base 2, a ratio of 2 shows 1x, 10 shows 10x, and 6
                    // shows about 5.5x.
                    var seek = (fragment.maxZoom - fragment.baseZoomRatio) / ((fragment.maxZoom - 1) * 10)
                    val delta = (useVal - fragment.baseZoomRatio) / seek
                    zoomDecimal = ((delta / 10).toDouble()).let {
                        BigDecimal(it)
                            .setScale(
                                1,
                                RoundingMode.UP
                            )
                    }.toFloat()
                    // Each pass moves useVal by one seek, which shifts delta by 1 and zoomDecimal
                    // by about 0.1. The loop repeats until zoomDecimal is exactly 2.0, a shown
                    // value of 3x.
                    if (fragment.isZoomBoosted) {
                        if (zoomDecimal > 2.0F) {
                            useVal -= seek
                        } else if (zoomDecimal < 2.0F) {
                            useVal += seek
                        }
                    }
                } while (fragment.isZoomBoosted && zoomDecimal != 2.0F)
                if (fragment.isZoomBoosted) {
                    val animator = ValueAnimator.ofFloat(oldValue,  useVal)
                    animator.setDuration(500)

                    //Adding a listener to our value animator
                    animator.addUpdateListener(
                        ZoomRatioAnimatorUpdateListener(fragment))
                    animator.start()
                }
                // The flag is cleared only in this branch, after the boost animator has started
                // toward the found ratio.
                fragment.isZoomBoosted = false
                useVal = 1.0F + zoomDecimal
            }

            // The 0.5x label is not the focused one in this branch, so it is reset to its fixed
            // text.
            fragment.binding.zoomHalf.text = fragment.formatZoom(0.5F)

            // Bands: [1, 3) focuses the 1x label, [3, maxZoom) the 3x label, and exactly maxZoom
            // the max label. Shown values outside these bands leave clearId at -1.
            if (useVal >= 1.0F && useVal < 3.0F) {
                clearId = fragment.binding.zoomOne.id

                // If the maximum is below 3x, the 3x slot shows the maximum instead.
                fragment.binding.zoomThree.text =
                    fragment.formatZoom(if (fragment.maxZoom >= 3.0f) 3.0F else fragment.maxZoom)
                if (fragment.maxZoom > 3f) fragment.binding.zoomMax.text =
                    fragment.formatZoom(fragment.maxZoom)
            } else if (useVal >= 3.0F && useVal < fragment.maxZoom) {
                clearId = fragment.binding.zoomThree.id

                fragment.binding.zoomMax.text = fragment.formatZoom(fragment.maxZoom)

                fragment.binding.zoomOne.text = fragment.formatZoom(1.0F)
            } else if (useVal == fragment.maxZoom) {
                clearId = fragment.binding.zoomMax.id
                fragment.binding.zoomThree.text = fragment.formatZoom(3.0F)

                fragment.binding.zoomOne.text = fragment.formatZoom(1.0F)
            }
        }


        val infoContainer = fragment.binding.timerOptionsLayout

        // Every child of the layout is cast to TextView, so any other child type throws here. The
        // focused child shows the live value with the focused background and black text; the
        // others get the plain background and white text.
        for (idx in 0 until infoContainer.childCount) {
            val info = infoContainer.getChildAt(idx) as TextView
            if (info.id == clearId) {
                info.text = fragment.formatZoom(useVal)
                info.setBackgroundResource(R.drawable.bg_rounded_action_item_focused)
                info.setTextColor(fragment.requireHostActivity().resources.getColor(R.color.black))
            } else {
                info.setBackgroundResource(R.drawable.bg_rounded_action_item_1)
                info.setTextColor(fragment.requireHostActivity().resources.getColor(R.color.white))
            }
        }
    }
}
