package com.selvovel.glass3.core.camera.client;

/** Told when continuous auto-focus starts (true) or stops (false) moving. */
public interface IAutoFocusMoveCallback {
    void onAutoFocusMoving(boolean start);
}
