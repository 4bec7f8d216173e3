/*
 * A node that reports itself as a clear marker and holds the clear type it was given.
 */
package com.google.ar.sceneform.ux

class Clear : Nodes {
    constructor(clearType:String,coordinator: Coordinator):super("Clear",coordinator){
        this.clearType = clearType;
    }
    override fun isClear(): Boolean {
        return true
    }
    var clearType:String
}
