/*
 * Holds build- and device-dependent switches as static final values, each computed once at class
 * load from NgnProject build checks, the SDK level and device probes. Because they are fixed after
 * class init, a flag can't change at runtime; code that needs a fresh device check calls
 * isRockchipDevice or isRokidDevice instead.
 */
package app.util;

import android.os.Build;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;

public abstract class AppFlags {

    public static final boolean featureFlagA = NgnProject.isCgnBuild();
    public static final boolean featureFlagB = NgnProject.isCgnBuild();
    public static final boolean isDebug;
    public static final boolean isDebugCopy;
    public static final boolean featureFlagE = NgnProject.isCgnBuild();
    public static final boolean useNewFileApi;
    public static final boolean isNotRelease;
    public static final int debugFlags;
    public static final boolean isDebugEnabled;
    public static final boolean isSpecialDevice;
    public static final int deviceMode;

    public static final String language;
    public static final int connectionType;
    public static final boolean isDisabled;
    /** Store builds update through Google Play. */
    public static final boolean usePlayUpdate = NgnProject.isStoreBuild;
    public static final boolean rcsMode = NgnProject.isRcs();
    /** Files go through scoped storage (Android 10 and later). */
    public static final boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /** AR frames are drawn from the camera stream only where set in the settings. */
    public static final boolean useCameraStreamRender = false;

    static {

        useNewFileApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (NgnProject.isCsiBuild() || NgnProject.isRcs());

        isDebug = isDebugCopy = NgnProject.isSgBuild;

        isNotRelease = !NgnApplication.isHuawei();
        // Bit 0 of debugFlags is what isDebugEnabled tests, so debugFlags must be assigned first;
        // reading a blank final before its assignment does not compile.
        debugFlags = (NgnProject.isSgBuild) ? 15 : 0;

        isDebugEnabled = (NgnProject.isSgBuild) && (debugFlags & 1) != 0;
        // The fully qualified name reaches the other AppFlags class in app.notification, which
        // this class's own simple name would otherwise shadow.
        isSpecialDevice = (NgnProject.isSgBuild) && (app.notification.AppFlags.isRealWear() || app.notification.AppFlags.isRokid());
        // Gives -1 outside Sg builds, 3 on a special device and otherwise 1, so isSpecialDevice
        // must be assigned on the line above.
        deviceMode = (NgnProject.isSgBuild) ? (isSpecialDevice) ? 3 : 1 : -1;
        language = (NgnProject.isVmeeting()) ? "vi" : "auto";
        // 0 for Ccs builds, then 1 for Cgn builds, else 2.
        connectionType = (!NgnProject.isCcsBuild()) ? (NgnProject.isCgnBuild()) ? 1 : 2 : 0;
        isDisabled = (!NgnProject.isEsfp());
    }

    public static boolean isRockchipDevice() {
        return app.notification.AppFlags.isRockchip();
    }

    public static boolean isRokidDevice() {
        return app.notification.AppFlags.isRokid();
    }

}
