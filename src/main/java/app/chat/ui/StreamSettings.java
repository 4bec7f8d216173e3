/*
 * Reads and writes streaming settings in the app's default SharedPreferences: the camera facing,
 * the upload server address and a video size. A default facing is fixed once from the device model
 * and backs the stored preferred facing. A CAMERA_FACING flag, true when unset, decides whether
 * that stored preference is read or saved at all. buildStreamUrl joins the stored server address
 * with a timestamped stream name into an RTMP URL.
 */
package app.chat.ui;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.notification.AppContext;

public abstract class StreamSettings {

    private static String defaultServerAddress = "live.stream.example:1935";

    public static String uploadServerKey = "stream_upload_svr";

    /**
     * Evaluated once during class initialization: the back camera on the Hi3798MV100 model,
     * otherwise the front camera, because isTestMode returns false.
     */
    public static final int defaultCameraFacing = deviceCameraFacing();

    public static int deviceCameraFacing() {
        if (DeviceQuirks.isHi3798Device())
            return Camera.CameraInfo.CAMERA_FACING_BACK;
        else if (isTestMode())
            return Camera.CameraInfo.CAMERA_FACING_BACK;
        else
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public static boolean isTestMode() {
        return false;
    }

    public static String uniqueStreamName(String streamName) {
        // Example: name cam at time 42 gives cam_42, so two calls in the same millisecond produce
        // the same name.
        return String.format("%s_%s", streamName, String.valueOf(System.currentTimeMillis()));
    }

    public static boolean isCameraFacingEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        return sharedPreferences.getBoolean("CAMERA_FACING", true);
    }

    public static int getCameraFacing() {
        // With the flag off, any stored preference is ignored and the class-load default is
        // returned.
        if (isCameraFacingEnabled())
            return getPreferredCameraFacing();
        return defaultCameraFacing;
    }

    public static int getPreferredCameraFacing() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        return defaultSharedPreferences.getInt("PREFERRED_CAMERA_FACING", defaultCameraFacing);
    }

    public static void savePreferredCameraFacing(int cameraFacing) {

        // Saving is skipped while the flag is off, so an earlier stored preference stays as it
        // was.
        if (!isCameraFacingEnabled())
            return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor edits = sharedPreferences.edit();
        edits.putInt("PREFERRED_CAMERA_FACING", cameraFacing);
        edits.commit();
    }

    public static String buildStreamUrl(String streamName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        String address = sharedPreferences.getString(uploadServerKey, defaultServerAddress);
        // An empty stored value would give a URL with no host, so it falls back to the default
        // address as well.
        if (TextUtils.isEmpty(address))
            address = defaultServerAddress;
        // The path gets the timestamped name and the userid query gets the plain name, so a user's
        // URL is new on each call.
        return String.format("rtmp://%s/sfhlspro/%s?userid=%s", address, uniqueStreamName(streamName), streamName);
    }

    public static int getVideoSize() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        String videoSize = defaultSharedPreferences.getString("VIDEO_SIZE", "1");
        // The setting is stored as a string and defaults to 1; a stored non-numeric value makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(videoSize);
    }
}
