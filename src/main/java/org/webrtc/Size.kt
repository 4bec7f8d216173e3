/*
 * Converts both camera Size types into org.webrtc Size, keeping width and height.
 */
package org.webrtc

import android.hardware.Camera
import androidx.annotation.RequiresApi

fun Camera.Size.toInternalSize() = Size(width, height)

@RequiresApi(21)
fun android.util.Size.toInternalSize() = Size(width, height)
