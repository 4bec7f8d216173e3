package com.pelnerio.norlevan.screen.fragment.camerax

import android.widget.TextView
import app.binding.FragmentCaptureBinding

/**
 * Updater for count down text
 * Updates countdown text display on UI
 */
class CountDownTextUpdater(private val binding: FragmentCaptureBinding) : (String) -> Unit {

    override fun invoke(text: String) {
        // Posting to the view lets this be called from any thread; the text is set on the UI
        // thread.
        binding.countDownText.post {
            setTextOnView(binding.countDownText, text)
        }
    }

    private fun setTextOnView(textView: TextView, text: String) {
        textView.text = text
    }
}
