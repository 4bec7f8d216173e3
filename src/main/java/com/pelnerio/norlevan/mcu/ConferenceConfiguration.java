/*
 * Computes app-wide flags once, when the class is first loaded, from the NgnProject build type,
 * the edition and the device SDK level, and points two static arrays at permission lists. Most
 * values are final and cannot change after loading.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Build;

import org.norlevan.ngn.NgnProject;

import permissions.PermissionUtils;

public abstract class ConferenceConfiguration {

    public static final boolean projectFlag;
    public static final boolean isDebugEnabled;
    public static final boolean isLoggingEnabled;
    public static final boolean isReleaseMode;
    public static final int gridColumnCount;
    public static final boolean sdkAtLeastNougat;
    public static final boolean isNotDebugMode;
    public static boolean feature_Test;
    public static boolean feature_AlwaysShowBluetoothMenu;

    public static String[] primaryLabels;
    public static String[] secondaryLabels;

    static {
        projectFlag = NgnProject.isDedicatedBuild();
        feature_Test = false;
        feature_AlwaysShowBluetoothMenu = true;
        isDebugEnabled = NgnProject.isDedicatedBuild();
        isLoggingEnabled = NgnProject.isDedicatedBuild();
        isReleaseMode = !NgnProject.isDedicatedBuild();
        // The compact edition gets 3 grid columns and any other edition gets 4.
        gridColumnCount = NgnProject.isCompactEdition() ? 3 : 4;
        sdkAtLeastNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // Inverse of projectFlag, so it always equals isReleaseMode.
        isNotDebugMode = !projectFlag;

        // Assigns the same array objects, so any change made through either name is seen through
        // both.
        primaryLabels = PermissionUtils.CAMERA_AUDIO_BLUETOOTH_PERMISSIONS;
        secondaryLabels = PermissionUtils.AUDIO_BLUETOOTH_PERMISSIONS;
    }

    public enum MenuState {
        MainMenu,
        SubMenu
    }
}
