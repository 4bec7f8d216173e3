package com.google.ar.sceneform.ux

import android.view.View

/**
 * Shows the hint that asks the user to move the phone until ARCore finds a surface, and hides it
 * once one is found.
 */
class PlaneDiscoveryController(private val planeDiscoveryView: View) {

    fun show() {
        planeDiscoveryView.visibility = View.VISIBLE
    }

    fun hide() {
        planeDiscoveryView.visibility = View.GONE
    }
}
