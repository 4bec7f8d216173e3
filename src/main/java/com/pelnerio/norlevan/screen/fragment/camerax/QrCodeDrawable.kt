/*
 * Draws one QR code result on a canvas: a yellow outline around the view model's bounding box, a
 * solid yellow label box just below it, and the decoded value in dark gray inside that label. The
 * bounding box and value are read on every draw, but the label width comes from textWidth,
 * measured once at construction. setAlpha and setColorFilter forward to all three paints.
 */
package com.pelnerio.norlevan.screen.fragment.camerax

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Paint.Style
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class QrCodeDrawable(qrCodeViewModel: QrCodeViewModel) : Drawable() {
    override fun draw(canvas: Canvas) {
        canvas.drawRect(viewModel.boundingBox, borderPaint)
        // The label box runs from padding/2 to text size plus padding below the bounding box; with
        // padding 25 and text size 36 that is 12 to 61 px below, and it is textWidth + 50 wide.
        canvas.drawRect(
            Rect(
                viewModel.boundingBox.left,
                viewModel.boundingBox.bottom + padding / 2,
                viewModel.boundingBox.left + textWidth + 2 * padding,
                viewModel.boundingBox.bottom + textPaint.textSize.toInt() + padding
            ), backgroundPaint
        )

        // The baseline sits 2 × padding = 50 px below the bounding box, inside the 12–61 px label
        // band, and the text is indented by one padding.
        canvas.drawText(
            viewModel.value,
            viewModel.boundingBox.left + padding.toFloat(),
            viewModel.boundingBox.bottom + 2F * padding,
            textPaint
        )
    }

    /**
     * Sets one alpha on all three paints, replacing the border's starting alpha of 200.
     */
    override fun setAlpha(i: Int) {
        borderPaint.alpha = i
        backgroundPaint.alpha = i
        textPaint.alpha = i
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        borderPaint.setColorFilter(colorFilter)
        backgroundPaint.setColorFilter(colorFilter)
        textPaint.setColorFilter(colorFilter)
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT



    /**
     * These properties are initialised in declaration order when the object is constructed, before
     * any draw call.
     */
    private val borderPaint = Paint().apply {
        style = Style.STROKE
        color = Color.YELLOW
        strokeWidth = 5f
        alpha = 200
    }
    private val backgroundPaint = Paint().apply {
        style = Style.FILL
        color = Color.YELLOW
        alpha = 255
    }
    private val textPaint = Paint().apply {
        color = Color.DKGRAY
        alpha = 255
        textSize = 36f
    }
    private val viewModel: QrCodeViewModel = qrCodeViewModel
    private val padding = 25
    /**
     * This depends on textPaint being declared above it; if moved above textPaint, the text would
     * be measured before that paint exists.
     */
    private var textWidth: Int = textPaint.measureText(qrCodeViewModel.value).toInt()
}
