package com.selvovel.glass3.core.camera.client;

/** Receives the camera's frames in the format it was registered for. */
public interface IFrameCallback {
    void onFrameAvailable(byte[] frame);
}
