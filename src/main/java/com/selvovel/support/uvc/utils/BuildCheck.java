package com.selvovel.support.uvc.utils;

import android.os.Build;

public final class BuildCheck {
    private BuildCheck() {
    }

    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
