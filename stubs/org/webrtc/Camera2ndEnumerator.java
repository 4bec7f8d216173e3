// Stand-in for org.webrtc.Camera2ndEnumerator of the app's WebRTC build (native media engine, not served): capturers
// for the streams whose frames the app puts in itself (USB and IP cameras, screen sharing, the sub stream). They
// have no camera of their own.
package org.webrtc;

import android.content.Context;

public class Camera2ndEnumerator implements CameraEnumerator {
    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(Context context, String deviceName, int cameraIndex, Object eventsHandler) {
        return new CameraCapturer(this, deviceName, cameraIndex);
    }

    /** The enumerator holds nothing that needs freeing. */
    @Override
    public void release() {
    }
}
