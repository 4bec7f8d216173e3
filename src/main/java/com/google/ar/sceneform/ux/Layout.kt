/*
 * Builds a view renderable from the given layout at a fixed height and attaches it to this node,
 * with shadows switched off. Once loading finishes, a TextView root gets the colour and the raw
 * text, while a CardView root's first child gets the text formatted as a distance. Loading is
 * asynchronous, so updateDistance has no effect until the renderable is set and its root is a
 * CardView.
 */
package com.google.ar.sceneform.ux

import android.content.Context
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.ar.sceneform.rendering.FixedHeightViewSizer
import com.google.ar.sceneform.rendering.MaterialProperties
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.ViewRenderable
import java.util.Locale

/**
 * A Sceneform node that displays a 2D View within the 3D world. The provided `layoutResId`
 * stores the contents of the view.
 */
class Layout(
        context: Context, layoutResId: Int, text: String, properties: MaterialProperties, coordinator: Coordinator) : Nodes("Layout", coordinator, null), Footprint.Invisible, Nodes.FacingCamera {

    override fun setRenderable(renderable: Renderable?) {
        super.setRenderable(renderable)
        renderable?.setShadowCaster(false)
        renderable?.setShadowReceiver(false)
    }

    /**
     * Distances under 1 become whole centimetres (0.456 gives "46 cm"); all others keep two
     * decimals in metres (1.5 gives "1.50 m").
     */
    fun updateDistance(distance: Float) {
        var distance = distance
        val rootView = (renderable as? ViewRenderable)?.view
        if (rootView !is CardView) {
            return
        }
        var centerStr = ""
        if (distance < 1f) {
            distance *= 100
            centerStr = String.format(Locale.ENGLISH, "%.0f", distance) + " cm"
        } else {
            centerStr = String.format(Locale.ENGLISH, "%.2f", distance) + " m"
        }
        // The card's first child must be a TextView, or this cast throws.
        val text = rootView.getChildAt(0)
        (text as TextView).text = centerStr
    }

    companion object {
        /**
         * Height handed to FixedHeightViewSizer; the view's width follows from its aspect ratio.
         */
        private const val HEIGHT = 0.07f
    }

    init {
        ViewRenderable.builder()
                .setView(
                        ContextThemeWrapper(context.applicationContext, R.style.Theme_AppCompat), layoutResId)
                .setSizer(FixedHeightViewSizer(HEIGHT))
                .build()
                .thenAccept { future: ViewRenderable ->
                    setRenderable(future)
                    val rootView = (renderable as? ViewRenderable)?.view
                    if (rootView is TextView) {
                        rootView.setTextColor(properties.color)
                        rootView.text = text
                    }
                    val cardRoot = (renderable as? ViewRenderable)?.view
                    if (cardRoot !is CardView) {
                        return@thenAccept
                    }
                    var centerStr = ""
                    // For a CardView root, the text is read as a distance in metres and must parse
                    // as a number, or toFloat throws.
                    if (text.toFloat() < 1f) {
                        centerStr = String.format(Locale.ENGLISH, "%.0f", text.toFloat() * 100) + " cm"
                    } else {
                        centerStr = String.format(Locale.ENGLISH, "%.2f", text.toFloat()) + " m"
                    }
                    val text = cardRoot.getChildAt(0)
                    (text as TextView).text = centerStr
                }
    }
}
