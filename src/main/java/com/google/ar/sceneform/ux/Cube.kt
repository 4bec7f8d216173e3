/*
 * Builds a solid-color cube renderable from the color in the material properties. The material is
 * made asynchronously, so renderable stays unset until the future completes.
 */
package com.google.ar.sceneform.ux

import android.content.Context
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.MaterialProperties
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.utilities.toArColor

class Cube: MaterialNode {
    companion object {
        private const val SIZE = 0.1f
        /**
         * Half of SIZE above the origin, so the 0.1 cube spans y from 0 to 0.1 and rests its base
         * on the node.
         */
        private val CENTER = Vector3(0f, SIZE / 2, 0f)
    }
    constructor(context: Context, properties: MaterialProperties, coordinator: Coordinator) : super("Cube", properties, coordinator){
        MaterialFactory.makeOpaqueWithColor(context.applicationContext, properties.color.toArColor())
            .thenAccept { material ->
                renderable =   ShapeFactory.makeCube(Vector3.one().scaled(SIZE), CENTER, material)
            }
    }

}
