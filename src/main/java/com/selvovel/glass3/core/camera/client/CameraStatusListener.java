package com.selvovel.glass3.core.camera.client;

/** Follows the state of an opened camera. */
public interface CameraStatusListener {
    void onCameraOpened();

    void onCameraConnected();

    void onCameraDisconnected();

    void onCameraClosed();

    void onError(int errorCode);
}
