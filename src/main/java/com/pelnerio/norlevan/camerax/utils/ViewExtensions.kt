package com.pelnerio.norlevan.camerax.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

/** Helpers of the camera screens for their controls, margins and executors. */

fun View.setTopMargin(margin: Int) = updateMargins { it.topMargin = margin }

fun View.setBottomMargin(margin: Int) = updateMargins { it.bottomMargin = margin }

fun View.setLeftMargin(margin: Int) = updateMargins { it.leftMargin = margin }

fun View.setRightMargin(margin: Int) = updateMargins { it.rightMargin = margin }

private fun View.updateMargins(change: (ViewGroup.MarginLayoutParams) -> Unit) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    change(params)
    layoutParams = params
}

/** Keeps the view's content below the status bar: the inset becomes its top padding. */
fun View.applyTopInset(inset: Int) = setPadding(paddingLeft, inset, paddingRight, paddingBottom)

/** Flips a two-state button: it turns by rotationAngle, takes the icon of its new state (firstIcon off, secondIcon on), then action gets the new state. */
fun ImageButton.toggleButton(
    flag: Boolean,
    rotationAngle: Float,
    firstIcon: Int,
    secondIcon: Int,
    action: (Boolean) -> Unit
) {
    val newState = !flag
    animate().rotationBy(rotationAngle).setDuration(200).withEndAction {
        rotation = 0f
    }.start()
    setImageResource(if (newState) secondIcon else firstIcon)
    action(newState)
}

fun ImageButton.toggleIconState(
    flag: Boolean,
    rotationAngle: Float,
    firstIcon: Int,
    secondIcon: Int,
    action: (Boolean) -> Unit
) = toggleButton(flag, rotationAngle, firstIcon, secondIcon, action)

/** Opens an options panel in place of the button that opened it. */
fun ViewGroup.showOptions(anchor: View) {
    anchor.visibility = View.INVISIBLE
    visibility = View.VISIBLE
    alpha = 0f
    animate().alpha(1f).setDuration(200).start()
}

/** Closes an options panel, shows its button again, then runs onHidden. */
fun ViewGroup.hideOptions(anchor: View, onHidden: () -> Unit = {}) {
    visibility = View.GONE
    anchor.visibility = View.VISIBLE
    onHidden()
}

fun Context.mainExecutor(): Executor = ContextCompat.getMainExecutor(this)

fun Context.contextExecutor(): Executor = ContextCompat.getMainExecutor(this)
