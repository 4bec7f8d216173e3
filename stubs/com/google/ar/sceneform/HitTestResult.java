// Stand-in for Sceneform's com.google.ar.sceneform.HitTestResult (no registry serves Sceneform, a 3D engine): where a touch hit the scene,
// and the node it hit, if any.
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.RayHit;

public class HitTestResult extends RayHit {

    private Node node;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
