package com.google.ar.sceneform.ux;

import android.content.Context;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Vector3;

import java.util.Collections;
import java.util.List;

/**
 * ARCore as a phone gives it, for tests: a tracked camera at the origin, looking down -z unless
 * {@link #cameraPose} turns it, with a 60 degree view, and a level floor 1 m below it. Every hit
 * test lands on the floor at {@link #hit}; with no {@code hit}, where the screen point's ray meets
 * the floor, and nowhere when it points above the horizon.
 */
public class FloorSession extends Session {

    public Pose hit = Pose.makeTranslation(0, -1, -1.5f);
    public Pose cameraPose = Pose.IDENTITY;
    private ArSceneView view;
    private long frameNanos;

    /** An AR view of 1080 x 1920 on this session, with its first frame taken. */
    public ArSceneView view(Context context) throws Exception {
        view = new ArSceneView(context);
        view.layout(0, 0, 1080, 1920);
        view.setupSession(this);
        view.resume();
        nextFrame(view);
        return view;
    }

    public void nextFrame(ArSceneView view) {
        view.doFrame(frameNanos += 16_000_000L);
    }

    @Override
    public void resume() {
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return new FloorAnchor(pose);
    }

    @Override
    public Frame update() {
        return frame;
    }

    private final Camera camera = new Camera() {
        @Override
        public TrackingState getTrackingState() {
            return TrackingState.TRACKING;
        }

        @Override
        public Pose getPose() {
            return cameraPose;
        }

        @Override
        public Pose getDisplayOrientedPose() {
            return cameraPose;
        }

        @Override
        public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
            dest[offset + 5] = (float) (1 / Math.tan(Math.toRadians(30)));
        }
    };

    private final Frame frame = new Frame() {
        @Override
        public Camera getCamera() {
            return camera;
        }

        @Override
        public List<HitResult> hitTest(float x, float y) {
            if (hit != null) {
                return Collections.singletonList(new FloorHit(hit));
            }
            Ray ray = view.getScene().getCamera().screenPointToRay(x, y);
            Vector3 o = ray.getOrigin();
            Vector3 d = ray.getDirection();
            if (d.y >= 0) {
                return Collections.emptyList();
            }
            float t = (-1 - o.y) / d.y;
            return Collections.singletonList(new FloorHit(Pose.makeTranslation(o.x + t * d.x, -1, o.z + t * d.z)));
        }
    };

    private static final class Floor extends Plane {
        @Override
        public boolean isPoseInPolygon(Pose pose) {
            return true;
        }

        @Override
        public Pose getCenterPose() {
            return Pose.makeTranslation(0, -1, -1.5f);
        }

        @Override
        public TrackingState getTrackingState() {
            return TrackingState.TRACKING;
        }
    }

    private final class FloorHit extends HitResult {
        private final Pose pose;

        FloorHit(Pose pose) {
            this.pose = pose;
        }

        @Override
        public Trackable getTrackable() {
            return new Floor();
        }

        @Override
        public Pose getHitPose() {
            return pose;
        }

        @Override
        public float getDistance() {
            float dx = pose.tx() - cameraPose.tx(), dy = pose.ty() - cameraPose.ty(), dz = pose.tz() - cameraPose.tz();
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        @Override
        public Anchor createAnchor() {
            return new FloorAnchor(pose);
        }
    }

    /** An anchor that ARCore tracks at the pose where it was made, until it is detached. */
    public static final class FloorAnchor extends Anchor {
        private final Pose pose;
        private boolean detached;

        FloorAnchor(Pose pose) {
            this.pose = pose;
        }

        @Override
        public Pose getPose() {
            return pose;
        }

        @Override
        public TrackingState getTrackingState() {
            return detached ? TrackingState.STOPPED : TrackingState.TRACKING;
        }

        @Override
        public void detach() {
            detached = true;
        }
    }
}
