/*
 * Counts timer runs and shows count seconds in tvDuration, assuming one run per second.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.norlevan.ngn.utils.DateTimeUtils
import java.util.TimerTask

internal class ShowBottomActionsTask(
    private val fragment: ExternalCameraFragment,
) : TimerTask() {
    private var count: Int = 0

    override fun run() {
        count++
        fragment.lifecycleScope.launch {
            // lifecycleScope moves the update to the main thread; count 5 formats 5000 ms.
            fragment.binding.tvDuration.text = DateTimeUtils.formatMillis((count * 1000).toLong())
        }
    }

    fun getCount(): Int = count
}
