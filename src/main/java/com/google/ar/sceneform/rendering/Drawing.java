/*
 * Turns screen touches into a 3D stroke. create hit-tests the current frame for a nearby plane and
 * anchors the stroke there, or else at a point a fixed distance along the camera ray. Each later
 * extend call casts a new camera ray and adds a point where it meets that plane, or at the same
 * fixed distance when no plane was found. extend reads scene, which only create sets, so drawings
 * should be built through create.
 */
package com.google.ar.sceneform.rendering;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.collision.RayHit;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/**
 * A stroke drawn in AR space, anchored either to a detected plane or to a point at a fixed
 * distance in front of the camera.
 */
public class Drawing {
  /**
   * Distance along the camera ray used when no plane is hit, both for the anchor pose and for each
   * added point.
   */
  public static float DEFAULT_DRAWING_DISTANCE = 0.5f;
  /**
   * Plane hits farther than this from the camera are not used for anchoring.
   */
  public static float PLANE_ANCHORING_DISTANCE = 2.0f;

  public static float RADIUS = 0.005f;

  private static class CollisionPlane extends com.google.ar.sceneform.collision.Plane {
    public CollisionPlane(Vector3 position, Vector3 normal) {
      super(position, normal);
    }
  }

  /**
   * Null when create found no qualifying plane, which makes extend use the fixed-distance ray
   * point.
   */
  private CollisionPlane collisionPlane;
  private Scene scene;
  public Stroke currentStroke;

  public Drawing(CollisionPlane plane, AnchorNode anchorNode, Material material) {
    collisionPlane = plane;
    currentStroke = new Stroke(anchorNode,  material);
  }

  public static Drawing create(
      float x, float y, ArSceneView arSceneView, Material material) {
    HitResult hit = hitResult(arSceneView.getArFrame(), x, y);
    // With a plane hit, the anchor and first point come from the plane; otherwise both come from
    // the point 0.5 along the ray.
    Pose pose = hit != null ? hit.getHitPose() : pose(arSceneView.getScene().getCamera(), x, y);

    CollisionPlane plane = plane(hit);

    Anchor anchor =
        hit != null ? hit.createAnchor() : arSceneView.getSession().createAnchor(pose);

    AnchorNode anchorNode = new AnchorNode(anchor);
    anchorNode.setParent(arSceneView.getScene());

    Drawing drawing = new Drawing(plane, anchorNode,material);
    drawing.scene = arSceneView.getScene();
    drawing.extend(x, y);
    return drawing;
  }

  private static HitResult hitResult(Frame arFrame, float x, float y) {
    // Takes the first hit that is a plane, lies inside the plane polygon and is at most 2.0 away;
    // null if none qualifies.
    for (HitResult hit : arFrame.hitTest(x, y)) {
      Trackable trackable = hit.getTrackable();
      if (trackable instanceof Plane) {
        if (((Plane) trackable).isPoseInPolygon(hit.getHitPose())
            && hit.getDistance() <= PLANE_ANCHORING_DISTANCE) {
          return hit;
        }
      }
    }
    return null;
  }

  private static CollisionPlane plane(HitResult hit) {
    if (hit == null) {
      return null;
    }
    Trackable trackable = hit.getTrackable();
    if (trackable instanceof Plane) {
      Pose planePose = ((Plane) trackable).getCenterPose();
      Quaternion planeRotation =
          new Quaternion(
              planePose.qx(), planePose.qy(),
              planePose.qz(), planePose.qw());
      // The plane normal is the local up axis rotated by the center pose; an identity rotation
      // gives (0, 1, 0).
      Vector3 planeNormal = Quaternion.rotateVector(planeRotation, Vector3.up());
      return new CollisionPlane(
          new Vector3(planePose.tx(), planePose.ty(), planePose.tz()),
          planeNormal);
    } else {
      return null;
    }
  }

  private static Pose pose(Camera camera, float x, float y) {
    // With the default 0.5, a ray from (0, 0, 0) pointing along (0, 0, -1) gives (0, 0, -0.5).
    Vector3 drawPoint =
        camera.screenPointToRay(x, y).getPoint(DEFAULT_DRAWING_DISTANCE);

    return Pose.makeTranslation(drawPoint.x, drawPoint.y, drawPoint.z);
  }

  public void append(Vector3 jointPosition) {
    currentStroke.add(jointPosition);
  }

  public void extend(float x, float y) {
    Ray ray = scene.getCamera().screenPointToRay(x, y);

    if (collisionPlane != null) {
      RayHit rayHit = new RayHit();
      // A ray that misses the plane adds no point, so the stroke simply skips that touch.
      if (collisionPlane.rayIntersection(ray, rayHit)) {
        append(rayHit.getPoint());
      }
    } else {
      append(ray.getPoint(DEFAULT_DRAWING_DISTANCE));
    }
  }
}
