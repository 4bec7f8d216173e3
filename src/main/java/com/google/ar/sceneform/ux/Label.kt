package com.google.ar.sceneform.ux

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.google.ar.sceneform.rendering.FixedHeightViewSizer
import com.google.ar.sceneform.rendering.ViewRenderable

/**
 * A label that faces the camera and shows a short text, such as an arrow's number, in the given
 * layout: in the layout's TextView root, or in the first TextView inside it.
 */
class Label(context: Context, layoutResId: Int, text: String, coordinator: Coordinator) :
    Nodes("Layout1", coordinator), Footprint.Invisible, Nodes.FacingCamera {

    private var viewRenderable: ViewRenderable? = null
    private var text: String = text

    init {
        ViewRenderable.builder()
            .setView(context.applicationContext, layoutResId)
            .setSizer(FixedHeightViewSizer(HEIGHT))
            .build()
            .thenAccept { built ->
                built.setShadowCaster(false)
                built.setShadowReceiver(false)
                viewRenderable = built
                setRenderable(built)
                setText(this.text)
            }
    }

    fun setText(text: String) {
        this.text = text
        val root = viewRenderable?.view
        val textView = root as? TextView ?: ((root as? ViewGroup)?.getChildAt(0) as? TextView)
        textView?.text = text
    }

    /** Shows the label's view, or takes it off the node while the label is hidden. */
    fun useRenderable(use: Boolean) {
        setRenderable(if (use) viewRenderable else null)
    }

    companion object {
        private const val HEIGHT = 0.05f
    }
}
