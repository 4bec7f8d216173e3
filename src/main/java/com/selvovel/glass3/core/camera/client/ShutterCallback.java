package com.selvovel.glass3.core.camera.client;

/** Told at the moment a picture is taken. */
public interface ShutterCallback {
    void onShutter();
}
