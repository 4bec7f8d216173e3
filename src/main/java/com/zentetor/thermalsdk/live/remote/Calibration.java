/*
 * Starts a non-uniformity correction on the camera through native code, reports whether one is
 * active, and lets a NucStateListener be subscribed to changes of that state.
 */
package com.zentetor.thermalsdk.live.remote;

import com.zentetor.thermalsdk.live.Camera;

/**
 * Remote controlled Non uniform camera calibration.
 */
@SuppressWarnings({"unused"})
public final class Calibration {

    public interface NucStateListener {
        void onNucState(boolean nucState);
    }

    private Camera mCamera;

    // Instances come from RemoteControl.getCalibration.
    private Calibration() {
    }

    public native void nuc();

    public native boolean isActive();

    public native void subscribeCalibrationState(NucStateListener listener) throws Exception;

    public native void unsubscribeCalibrationState();

}
