package com.selvovel.glass3.core.camera.client;

/** Receives a taken picture (raw frame or JPEG). */
public interface PictureCallback {
    void onPictureTaken(byte[] data);
}
