// Stand-in for org.webrtc.CameraEnumerator of the app's WebRTC build (native media engine, not served): the cameras
// a device has, and capturers for them. The last argument of createCapturer is an events handler, which the app
// never gives.
package org.webrtc;

import android.content.Context;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(Context context, String deviceName, int cameraIndex, Object eventsHandler);

    void release();
}
