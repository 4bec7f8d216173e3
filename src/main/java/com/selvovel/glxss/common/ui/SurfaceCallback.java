package com.selvovel.glxss.common.ui;

import android.view.Surface;

/** Follows the Surface of a CameraTextureView through its life. */
public interface SurfaceCallback {
    void onSurfaceCreated(Surface surface);

    void onSurfaceChanged(Surface surface, int width, int height);

    void onSurfaceUpdate(Surface surface);

    void onSurfaceDestroy(Surface surface);
}
