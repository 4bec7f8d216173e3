package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.os.Bundle;

import com.pelnerio.facepro.R;

/**
 * The older way into the camera, by request code: it opens ScreenCameraMain on the photo camera, or on the
 * USB camera when asked, and the picture comes back to the caller's onActivityResult.
 */
public final class ScreenCamera {
    private ScreenCamera() {
    }

    public static void launch(Activity activity, boolean hqPhoto, boolean forExternalCamera, Bundle args, int requestCode) {
        Bundle cameraArgs = args == null ? new Bundle() : args;
        cameraArgs.putInt("KEY_REQUEST_CODE", requestCode);
        cameraArgs.putBoolean("capturehqphoto", hqPhoto);
        cameraArgs.putBoolean("capture", true);
        if (cameraArgs.containsKey("facingFront")) {
            cameraArgs.putBoolean("facingfront", cameraArgs.getBoolean("facingFront"));
        }
        int destination = forExternalCamera ? R.id.externalCameraFragment : R.id.cameraFragment;
        activity.startActivityForResult(ScreenCameraMain.createIntent(activity, cameraArgs, destination), requestCode);
    }
}
