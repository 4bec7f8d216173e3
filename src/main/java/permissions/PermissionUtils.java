package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The runtime permission groups that the screens ask for, and checks on them. Storage means the
 * media permissions from Android 13 on, and external storage before; Bluetooth audio needs
 * BLUETOOTH_CONNECT from Android 12 on.
 */
public final class PermissionUtils {

    public static final String[] STORAGE_PERMISSIONS = join();
    public static final String[] REQUIRED_PERMISSIONS = join();
    public static final String[] AUDIO_STORAGE_PERMISSIONS = join(Manifest.permission.RECORD_AUDIO);
    public static final String[] CAMERA_STORAGE_PERMISSIONS = join(Manifest.permission.CAMERA);
    public static final String[] CAMERA_AUDIO_STORAGE_PERMISSIONS =
            join(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] AUDIO_BLUETOOTH_PERMISSIONS = bluetooth(Manifest.permission.RECORD_AUDIO);
    public static final String[] CAMERA_AUDIO_BLUETOOTH_PERMISSIONS =
            bluetooth(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

    private PermissionUtils() {
    }

    /** The given permissions followed by the storage ones. */
    private static String[] join(String... first) {
        List<String> all = new ArrayList<>(Arrays.asList(first));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            all.add(Manifest.permission.READ_MEDIA_IMAGES);
            all.add(Manifest.permission.READ_MEDIA_VIDEO);
            all.add(Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            all.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            all.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return all.toArray(new String[0]);
    }

    private static String[] bluetooth(String... first) {
        List<String> all = new ArrayList<>(Arrays.asList(first));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            all.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return all.toArray(new String[0]);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }

    /** True when the system would explain any of the permissions before asking again. */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the app's page in the system settings, where the user can grant what was denied. */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
