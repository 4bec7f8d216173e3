package com.google.ar.sceneform.rendering

/**
 * The material settings of an annotation node: its colour, as an Android ARGB int.
 */
class MaterialProperties(var color: Int = android.graphics.Color.WHITE) {

    /**
     * Applies the block to these properties, then writes them into the material, if there is one.
     */
    fun update(material: Material?, block: MaterialProperties.() -> Unit = {}) {
        block()
        material?.setFloat4(MaterialFactory.MATERIAL_COLOR, Color(color))
    }

    companion object {
        /** A new set with the default colour each time: callers change the colour of what they get. */
        val DEFAULT: MaterialProperties
            get() = MaterialProperties()
    }
}
