// Stand-in for Sceneform's com.google.ar.sceneform.SceneView (no registry serves Sceneform, a 3D engine): the view of a scene. While resumed
// it runs the scene's frames on the display's frame clock; it draws nothing (there is no 3D engine).
package com.google.ar.sceneform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.TextureView;

import com.google.ar.core.exceptions.CameraNotAvailableException;

public class SceneView extends TextureView implements Choreographer.FrameCallback {

    private final Scene scene = new Scene(this);
    private boolean running;
    private long startNanos;
    private long lastNanos;

    public SceneView(Context context) {
        super(context);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scene getScene() {
        return scene;
    }

    public void resume() throws CameraNotAvailableException {
        if (!running) {
            running = true;
            lastNanos = 0;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void pause() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    public void destroy() {
        pause();
    }

    /** Called at the start of each frame, before the scene updates. */
    protected void onBeginFrame(long frameTimeNanos) {
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        if (lastNanos == 0) {
            startNanos = frameTimeNanos;
            lastNanos = frameTimeNanos;
        }
        onBeginFrame(frameTimeNanos);
        scene.dispatchUpdate(new FrameTime((frameTimeNanos - startNanos) / 1e9f, (frameTimeNanos - lastNanos) / 1e9f));
        lastNanos = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scene.dispatchTouchEvent(event);
        return true;
    }
}
