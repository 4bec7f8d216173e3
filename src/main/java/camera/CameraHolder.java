package camera;

import android.hardware.Camera;

/**
 * An opened camera with the facts the system gives about it (its facing and mounting angle).
 */
public class CameraHolder {
    private final Camera camera;
    private final Camera.CameraInfo cameraInfo;

    public CameraHolder(Camera camera, Camera.CameraInfo cameraInfo) {
        this.camera = camera;
        this.cameraInfo = cameraInfo;
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public void release() {
        camera.release();
    }
}
