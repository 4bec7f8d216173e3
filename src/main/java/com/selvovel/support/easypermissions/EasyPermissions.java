package com.selvovel.support.easypermissions;

import android.content.Context;
import android.content.pm.PackageManager;

public final class EasyPermissions {
    private EasyPermissions() {
    }

    /** True when the app holds every one of the permissions. */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
