package camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Opens a camera by facing and sets it up for streaming: NV21 frames of the published preview
 * size (or the closest the camera offers), shown upright on the activity's display.
 */
public final class CameraHelper {
    /** The preview size in landscape, as the streaming screen publishes it before opening a camera. */
    public static int previewWidth = 640;
    public static int previewHeight = 480;

    private CameraHelper() {
    }

    /** The camera with the given facing, opened; null when there is none or it cannot be opened. */
    public static CameraHolder findCameraHolder(int facing) {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    return new CameraHolder(Camera.open(id), info);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static void attachCamera(Activity activity, CameraHolder holder) {
        Camera camera = holder.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(size) < distance(best)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        configureCameraDisplay(activity, holder, false);
    }

    private static int distance(Camera.Size size) {
        return Math.abs(size.width - previewWidth) + Math.abs(size.height - previewHeight);
    }

    /** Turns the preview so that it shows upright for the display's current rotation. */
    public static void configureCameraDisplay(Activity activity, CameraHolder holder, boolean isPortrait) {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        Camera.CameraInfo info = holder.getCameraInfo();
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        holder.getCamera().setDisplayOrientation(result);
    }
}
