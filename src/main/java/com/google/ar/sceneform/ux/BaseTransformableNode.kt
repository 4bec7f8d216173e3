package com.google.ar.sceneform.ux

import com.google.ar.sceneform.Node

/**
 * A node that the coordinator can select.
 */
open class BaseTransformableNode(val coordinator: Coordinator) : Node()
