package com.pelnerio.norlevan.camerax.utils

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Tells which way a quick swipe went (at least 100 px and 100 px/s, mostly along one axis) and runs that
 * direction's callback.
 */
class SwipeGestureDetector : GestureDetector.SimpleOnGestureListener() {
    private var onLeft: () -> Unit = {}
    private var onRight: () -> Unit = {}
    private var onUp: () -> Unit = {}
    private var onDown: () -> Unit = {}

    fun setSwipeCallback(left: () -> Unit = {}, right: () -> Unit = {}, up: () -> Unit = {}, down: () -> Unit = {}) {
        onLeft = left
        onRight = right
        onUp = up
        onDown = down
    }

    fun setOnSwipe(left: () -> Unit = {}, right: () -> Unit = {}, up: () -> Unit = {}, down: () -> Unit = {}) =
        setSwipeCallback(left, right, up, down)

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val start = e1 ?: return false
        val dx = e2.x - start.x
        val dy = e2.y - start.y
        if (abs(dx) > abs(dy)) {
            if (abs(dx) < MIN_DISTANCE || abs(velocityX) < MIN_VELOCITY) return false
            if (dx > 0) onRight() else onLeft()
        } else {
            if (abs(dy) < MIN_DISTANCE || abs(velocityY) < MIN_VELOCITY) return false
            if (dy > 0) onDown() else onUp()
        }
        return true
    }

    companion object {
        private const val MIN_DISTANCE = 100
        private const val MIN_VELOCITY = 100
    }
}
