/*
 * Builds a solid-color cylinder renderable from the color in the material properties. The material
 * is made asynchronously, so renderable stays unset until the future completes.
 */
package com.google.ar.sceneform.ux

import android.content.Context
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.MaterialProperties
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.utilities.toArColor

class Cylinder:MaterialNode {
    companion object {
        const val RADIUS = 0.05f
        const val HEIGHT = 0.1f
        /**
         * The center is lifted by HEIGHT / 2 = 0.05, so the cylinder spans y from 0 to 0.1. With
         * radius 0.05 it is 0.1 wide, and its base sits on the node's origin.
         */
        val CENTER: Vector3 =  Vector3(0f, HEIGHT / 2, 0f)
    }
    constructor(context: Context, properties: MaterialProperties, coordinator: Coordinator) : super("Cylinder", properties, coordinator){
        MaterialFactory.makeOpaqueWithColor(context.applicationContext, properties.color.toArColor())
            .thenAccept { material ->
                renderable = ShapeFactory.makeCylinder(RADIUS, HEIGHT, CENTER, material)
            }
    }
}
