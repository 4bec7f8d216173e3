package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line drawn through points in the AR scene. Its node hangs under the anchor node of the drawing,
 * and the points are kept in that node's space, so the line moves with the anchor. Building the
 * line's mesh from them is the 3D engine's work.
 */
public class Stroke {

  private final AnchorNode anchorNode;
  private final Node node = new Node();
  private final List<Vector3> points = new ArrayList<>();
  private Material material;

  public Stroke(AnchorNode anchorNode, Material material) {
    this.anchorNode = anchorNode;
    this.material = material;
    node.setName("Stroke");
    node.setParent(anchorNode);
  }

  /** Adds a point given in world space to the end of the line. */
  public void add(Vector3 pointInWorld) {
    points.add(anchorNode.worldToLocalPoint(pointInWorld));
  }

  public void clear() {
    points.clear();
  }

  /** The points, in the anchor node's space. */
  public List<Vector3> getPoints() {
    return Collections.unmodifiableList(points);
  }

  public Material getMaterial() {
    return material;
  }

  public void setMaterial(Material material) {
    this.material = material;
  }
}
