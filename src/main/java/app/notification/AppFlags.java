/*
 * Answers build and device questions from Build fields and the resources configuration. Each
 * device check lowercases BRAND, MANUFACTURER or MODEL once and caches the answer in a static
 * Boolean, where null means not yet checked. Later calls return the cached value. isSmartGlass and
 * useSystemCameraApp are fixed when the class initializes. A Moziware device also counts as
 * RealWear, so checks meant for other RealWear models exclude it explicitly.
 */
package app.notification;

import android.net.Uri;
import android.os.Build;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;

public abstract class AppFlags extends NgnProject {
    private static Boolean cachedRealWear;
    private static Boolean cachedVuzix;
    private static Boolean cachedRokid;
    private static Boolean cachedMoziware;
    private static Boolean cachedRockchip;
    /**
     * Evaluated during class initialization, which may fill the RealWear, Moziware and Rokid
     * caches; the cache fields have no initializers, so those values are kept. For example, a
     * RealWear HMT-1 in an sg build gives true, while a Moziware device gives false unless it also
     * matches Rokid.
     */
    public final static boolean isSmartGlass = NgnProject.isSgBuild && ((isRealWear() && !isMoziware()) || isRokid());

    public static String getProjectName() {
        return NgnProject.brand;
    }

    public static boolean isMoziware() {
        if (cachedMoziware == null) {
            boolean detected = Build.BRAND.toLowerCase().contains("moziware") || Build.MODEL.toLowerCase().contains("mzw100g");
            cachedMoziware = new Boolean(detected);
        }

        return cachedMoziware.booleanValue();
    }

    public static boolean isRealWear() {
        if (cachedRealWear == null) {
            // Moziware devices count as RealWear here.
            boolean detected = Build.BRAND.toLowerCase().startsWith("realwear") || Build.MANUFACTURER.toLowerCase().contains("realwear") || isMoziware();
            cachedRealWear = new Boolean(detected);
        }

        return cachedRealWear.booleanValue();
    }

    public static boolean isRockchip() {
        if (cachedRockchip == null) {
            boolean detected = Build.BRAND.toLowerCase().startsWith("rockchip") || Build.MANUFACTURER.toLowerCase().contains("rockchip");
            cachedRockchip = new Boolean(detected);
        }

        return cachedRockchip.booleanValue();
    }

    public static boolean isRokid() {
        if (cachedRokid == null) {
            boolean detected = Build.BRAND.toLowerCase().contains("rokid")
                    || Build.MODEL.toLowerCase().contains("cyclops")
                    || Build.MODEL.toLowerCase().contains("crown");
            cachedRokid = new Boolean(detected);
        }

        return cachedRokid.booleanValue();
    }

    public static boolean isFaceProUri(Uri uri) {
        // getScheme may return null, which simply matches none of the literals; the comparison is
        // case-sensitive.
        String scheme = uri.getScheme();
        return "facepro".equals(scheme) || "esfp".equals(scheme) || "esfpcgn".equals(scheme)
                || "esfpccs".equals(scheme) || "esfpcsi".equals(scheme);
    }

    public static boolean isFaceProUrl(String url) {
        // url must not be null, and the prefixes are matched case-sensitively.
        return url.startsWith("facepro://") || url.startsWith("esfp://") || url.startsWith("esfpcgn://")
                || url.startsWith("esfpccs://") || url.startsWith("esfpcsi://");
    }

    public static boolean isVuzix() {
        if (cachedVuzix == null) {
            boolean detected = Build.BRAND.toLowerCase().startsWith("vuzix") || Build.MANUFACTURER.toLowerCase().contains("vuzix");
            cachedVuzix = new Boolean(detected);
        }

        return cachedVuzix.booleanValue();
    }
    /** Glasses open the system camera app for photos; other devices use the app's camera. */
    public static final boolean useSystemCameraApp = isSmartGlass;

    // The names the callers use for the checks above.
    public static boolean isRockchipDevice() {
        return isRockchip();
    }

    public static boolean isRokidDevice() {
        return isRokid();
    }

    public static boolean isMoziwareDevice() {
        return isMoziware();
    }

    public static boolean isHeadsetDevice() {
        return isRealWear();
    }

    public static boolean isRealwearOne() {
        // The model prefix is compared in upper case; every other non-Moziware RealWear device
        // counts as isRealwearTwo.
        return isRealWear() && !isMoziware() && Build.MODEL.toUpperCase().startsWith("HMT-1");
    }

    public static boolean isRealwearTwo() {
        return isRealWear() && !isMoziware() && !isRealwearOne();
    }

    /**
     * Devices without a scanner of their own (all but the RealWear and Rokid glasses) scan codes
     * with the app's scanner.
     */
    public static boolean useBuiltInScanner() {
        return !isRealWear() && !isRokid();
    }

    public static boolean isTablet() {
        // For example, a smallest width of 600 dp counts as a tablet and 599 dp does not.
        return NgnApplication.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isAppUri(Uri uri) {
        return isFaceProUri(uri);
    }

    public static boolean isAppUrl(String url) {
        return isFaceProUrl(url);
    }

    public static boolean isActionUrl(String url) {
        return isFaceProUrl(url);
    }
}
