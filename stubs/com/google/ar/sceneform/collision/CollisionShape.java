// Stand-in for Sceneform's com.google.ar.sceneform.collision.CollisionShape (no registry serves Sceneform, a 3D engine): the real the shape
// a renderable is hit by; the code only clears it.
package com.google.ar.sceneform.collision;

public abstract class CollisionShape {
}
