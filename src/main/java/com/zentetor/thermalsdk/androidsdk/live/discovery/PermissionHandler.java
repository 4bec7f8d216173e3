/*
 * Checks at run time that the app holds every permission listed for Wi-Fi network discovery or for
 * Bluetooth discovery. If one is missing, it fails with a SecurityException that names the first
 * missing permission.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHandler {
    static String[] PERMISSIONS_FOR_NW_DISCOVERY = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    static String[] PERMISSIONS_FOR_BLUETOOTH = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Stops at the first denied permission in array order and returns normally only when all three
     * are granted.
     */
    public static void checkBluetoothPermissions(Context context) {
        for (String permission : PERMISSIONS_FOR_BLUETOOTH) {
            // The check uses this process's own pid and uid, so the result reflects the
            // permissions granted to the app itself.
            if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                throw new SecurityException("Can't scan network, missing permission:" + permission);
            }
        }
    }

    /**
     * Follows the same first-failure rule as the Bluetooth check, over the seven network discovery
     * permissions.
     */
    public static void checkWifiPermissions(Context context) {
        for (String permission : PERMISSIONS_FOR_NW_DISCOVERY) {
            if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                throw new SecurityException("Can't scan network, missing permission:" + permission);
            }
        }
    }
}
