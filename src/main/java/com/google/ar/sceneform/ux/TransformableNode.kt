package com.google.ar.sceneform.ux

/**
 * A selectable node that the user moves, turns and scales through the coordinator's tools.
 */
open class TransformableNode(coordinator: Coordinator) : BaseTransformableNode(coordinator)
