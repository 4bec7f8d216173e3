/*
 * Requests the storage permissions that the device's API level uses: WRITE_EXTERNAL_STORAGE and
 * READ_EXTERNAL_STORAGE below TIRAMISU, READ_MEDIA_IMAGES and READ_MEDIA_VIDEO from TIRAMISU on.
 * When all are already granted the callback gets TRUE at once; otherwise the system dialog is
 * shown and the outcome arrives in the activity's onRequestPermissionsResult with request code
 * 9921, not through the callback.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionHelper {

    /**
     * Adds permission to the list when it is not granted and then returns whether a rationale
     * should be shown; it returns true when already granted, and false for a missing permission
     * with no rationale, which is what marks it denied in the caller.
     */
    private static boolean addPermissionIfMissing(List listPermissionsNeeded, String permission, Activity activity) {
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(permission);
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return true;        // permission already granted
    }

    public static void requestStoragePermissions(Activity activity, PermissionResultCallback callback) {
        List<String> deniedPermissions = new ArrayList<String>();
        String permission;
        List<String> listPermissionsNeeded = new ArrayList<String>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!addPermissionIfMissing(listPermissionsNeeded, permission, activity)) {
                deniedPermissions.add("WRITE_EXTERNAL_STORAGE");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
            if (!addPermissionIfMissing(listPermissionsNeeded, permission, activity)) {
                deniedPermissions.add("READ_MEDIA_IMAGES");
            }
            permission = Manifest.permission.READ_MEDIA_VIDEO;
            if (!addPermissionIfMissing(listPermissionsNeeded, permission, activity)) {
                deniedPermissions.add("READ_MEDIA_VIDEO");
            }
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (!addPermissionIfMissing(listPermissionsNeeded, permission, activity)) {
                deniedPermissions.add("READ_EXTERNAL_STORAGE");
            }
        }

        if (listPermissionsNeeded.size() > 0) {
            // The callback is not called on this path.
            activity.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 9921);
        } else {
            // permission granted at the time of launching
            callback.onResult(Boolean.TRUE);
        }
    }
}
