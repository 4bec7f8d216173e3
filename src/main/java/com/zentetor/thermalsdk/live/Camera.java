package com.zentetor.thermalsdk.live;

/**
 * A connected camera. Its instances are made by the SDK's native library, which hands them to
 * RemoteControl, Battery, Storage, Calibration and ImporterFactory.
 */
public final class Camera {
    private Camera() {
    }
}
