package com.selvovel.support.uvc.glutils;

import android.view.Surface;

/** Follows a RendererHolder: its input Surface made, each frame drawn, and its end. */
public interface RenderHolderCallback {
    void onCreate(Surface surface);

    void onFrameAvailable();

    void onDestroy();
}
