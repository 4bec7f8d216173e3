package com.selvovel.glass3.core.camera.client;

/** Receives the frames of a rendered camera stream with their size. */
public interface IRenderFrameCallback {
    void onFrameAvailable(byte[] frame, int width, int height);
}
