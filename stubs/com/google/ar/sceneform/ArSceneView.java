// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView (no registry serves Sceneform, a 3D engine): a scene view on an ARCore
// session. Each frame it takes the session's newest frame and puts the scene's camera where ARCore's camera
// is; without a session (none is set up here) there is no frame. Plane, reticle and point-cloud drawing are
// switches only: nothing is drawn.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.BasePlaneRenderer;

public class ArSceneView extends SceneView {

    private Session session;
    private Frame arFrame;
    private boolean stopping;
    private boolean usingBackgroundRender;
    private final BasePlaneRenderer planeRenderer = new Switch(true);
    private final BasePlaneRenderer reticle = new Switch(false);
    private final BasePlaneRenderer pointCloud = new Switch(false);

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** The newest ARCore frame, or null before the first. */
    public Frame getArFrame() {
        return arFrame;
    }

    /** Whether the session is Huawei's AR engine rather than ARCore: never here. */
    public boolean isHiArSession() {
        return false;
    }

    /** Whether the scene draws with Vulkan: nothing draws here. */
    public boolean isUseVulkanRendering() {
        return false;
    }

    public BasePlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    public BasePlaneRenderer getReticle() {
        return reticle;
    }

    public BasePlaneRenderer getPointCloud() {
        return pointCloud;
    }

    public boolean isUsingBackgroundRender() {
        return usingBackgroundRender;
    }

    public void setUsingBackgroundRender(boolean usingBackgroundRender) {
        this.usingBackgroundRender = usingBackgroundRender;
    }

    /** Tells ARCore how the display is turned, with the view's size. */
    public void setDisplayRotation(int rotation) {
        if (session != null) {
            session.setDisplayGeometry(rotation, getWidth(), getHeight());
        }
    }

    /** While stopping, frames no longer take new ARCore frames. */
    public void setOnStopping(boolean stopping) {
        this.stopping = stopping;
    }

    @Override
    public void resume() throws CameraNotAvailableException {
        stopping = false;
        if (session != null) {
            session.resume();
        }
        super.resume();
    }

    @Override
    public void pause() {
        super.pause();
        if (session != null) {
            session.pause();
        }
    }

    @Override
    protected void onBeginFrame(long frameTimeNanos) {
        if (session == null || stopping) {
            return;
        }
        try {
            arFrame = session.update();
        } catch (CameraNotAvailableException | RuntimeException e) {
            Log.w("ArSceneView", "no ARCore frame", e);
            return;
        }
        com.google.ar.core.Camera arCamera = arFrame.getCamera();
        if (arCamera.getTrackingState() == TrackingState.TRACKING) {
            Pose pose = arCamera.getDisplayOrientedPose();
            Camera camera = getScene().getCamera();
            camera.setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
            camera.setWorldRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
            float[] projection = new float[16];
            arCamera.getProjectionMatrix(projection, 0, 0.1f, 100f);
            camera.setVerticalFovDegrees((float) Math.toDegrees(2 * Math.atan(1 / projection[5])));
        }
    }

    private static final class Switch implements BasePlaneRenderer {

        private boolean enabled;

        Switch(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void toggle() {
            enabled = !enabled;
        }
    }
}
