/*
 * Entry point for remote settings of a camera. Native methods set a timeout, read camera
 * information, authenticate with a pass key and salt, and report readiness as a CameraState.
 */
package com.zentetor.thermalsdk.live.remote;

import com.zentetor.thermalsdk.ErrorCode;
import com.zentetor.thermalsdk.live.Camera;
import com.zentetor.thermalsdk.live.CameraInformation;

/**
 * For remote control of settings.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class RemoteControl {
    private Camera mCamera;

    private RemoteControl() {
    }

    public native void setTimeout(long timeout);

    public native CameraInformation getCameraInformation();

    // Reports the outcome as an ErrorCode rather than throwing.
    public native ErrorCode authenticate(String passKey, String salt);

    /**
     * Check if the camera is busy.
     * @return A CameraState
     */
    public native CameraState isCameraReady();

    // Battery, Storage and Calibration have private constructors, so these getters are how callers
    // obtain them.
    public native Battery getBattery();

    public native Storage getStorage();

    public native Calibration getCalibration();
}
