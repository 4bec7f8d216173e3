// Stand-in for org.webrtc.CameraVideoCapturer of the app's WebRTC build (native media engine, not served): a camera
// capturer, and the handler a camera switch reports to.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean frontFacing, int cameraId);

        void onCameraSwitchError(int code, String description);
    }
}
