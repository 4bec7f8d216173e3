/*
 * Wraps an ML Kit barcode for display, keeping its bounding box, a value string and a touch
 * handler. URL barcodes get a handler that opens the link in a viewer on a press inside the box,
 * and every other type keeps a handler that returns false.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode

class QrCodeViewModel(barcode: Barcode) {

    val boundingBox: Rect = barcode.boundingBox!!
    var value = ""
        private set
    var qrCodeTouchCallback: (v: View, e: MotionEvent) -> Boolean = { _, _ -> false }
        private set

    init {
        if (barcode.valueType == Barcode.TYPE_URL) {
            val url = barcode.url

            value = url!!.url!!
            // Returns true for every event, including presses outside the box, so all touches are
            // consumed once a URL code is present.
            qrCodeTouchCallback = { v, e ->
                if (e.action == MotionEvent.ACTION_DOWN &&
                    boundingBox.contains(e.x.toInt(), e.y.toInt())
                ) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(value)
                    v.context.startActivity(intent)
                }
                true
            }

        } else {
            value = "${barcode.rawValue}"
        }
    }
}
