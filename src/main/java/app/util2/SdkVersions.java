/*
 * Static checks of the running API level against fixed levels 16, 17, 18, 21 and 23. Each level
 * check returns true when Build.VERSION.SDK_INT is at least that level.
 */
package app.util2;

import android.os.Build;

public abstract class SdkVersions {

    private static final boolean isAtLeastSdk(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    public static boolean isJellyBeanOrLater() {
        return isAtLeastSdk(16);
    }

    public static boolean isJellyBeanMr1OrLater() {
        return isAtLeastSdk(17);
    }

    public static boolean isJellyBeanMr2OrLater() {
        return isAtLeastSdk(18);
    }

    public static boolean isLollipopOrLater() {
        return isAtLeastSdk(21);
    }

    public static boolean isMarshmallowOrLater() {
        return isAtLeastSdk(23);
    }

    public static boolean isAtLeastMinimumSdk() {
        return true;
    }
}
