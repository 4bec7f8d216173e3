/*
 * Gathers static helpers the rest of the app calls without an instance: the application Context
 * from NgnApplication, the folders it stores files in, build-dependent feature switches and the
 * last location handed in by setCurrentLocation. Folder getters build a path, create any missing
 * directories on the spot and return the result, so callers can write into it straight away. The
 * Data folder and its chat, inspections and qrcode subfolders also get a .nomedia marker when
 * first made, which keeps the Android media scanner out of them. Date-stamped folders re-read the
 * clock on each call. The second half of the class forwards to the first under other names, or
 * maps each feature question onto one of the switches.
 */
package app.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;
import android.view.WindowManager;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.maps.LocationInfo;

import java.io.File;
import java.util.Date;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.utils.AppLog;

/**
 * Has only static members and is declared abstract, so it is used as a namespace and is not
 * instantiated itself.
 */
public abstract class AppContext {

    /**
     * Process-wide cache of the last location, null until setCurrentLocation, saveLastLocation or
     * saveLocation stores one; every location and address getter reads this one field.
     */
    private static LocationInfo currentLocation = null;

    /**
     * Evaluated once when the class loads, so a later change in NgnProject's restricted-build
     * answer is not seen through this field.
     */
    public final static boolean enabled = NgnProject.isRestrictedBuild();

    /**
     * Numbers are shown with their leading zero (the user ids carry one, see SessionManager.getSession).
     */
    public static boolean removeLeadingZero = false;

    /**
     * Constant switches that the edition checks further down delegate to: isAttachmentDisabled,
     * isDialDisabled, isChatOnlyMode and allowSleepingWhenScreenOff come out false through these,
     * and the enabled-style checks come out true through isAlwaysEnabled.
     */
    public static boolean isOptionalFeatureOff() { return false; }

    public static boolean isOtherFeatureOff() { return false; }

    public static boolean isAlwaysEnabled() { return true; }

    /**
     * Unlike the constant switches, these three ask NgnProject on every call.
     */
    public static boolean isEnterpriseEnabled() { return NgnProject.isEnterpriseBuild(); }

    public static boolean isEsfpEnabled() { return NgnProject.isEsfp(); }

    public static boolean isBeijingEnabled() { return NgnProject.isBeijingBuild(); }

    public static boolean isExtraOff() { return false; }

    public static boolean isPlainOff() { return false; }

    /**
     * Every path through the nested build and model checks returns false, so neither the build
     * type nor Build.MODEL changes the answer as written.
     */
    public static boolean isUnsupportedDevice() {
        if (!NgnProject.isRestrictedBuild()) {
            if (NgnProject.isPartnerBuild()) {
                return false;
            } else if (Build.MODEL.equalsIgnoreCase("Unicore6") || Build.MODEL.equalsIgnoreCase("X1-Ex")) {
                return false;
            }
        }
        return false;
    }

    /**
     * Resolves Data/chat/<stamp>/ where the stamp is the current time formatted by
     * AppLog.chatDateFormat, so a different folder is returned whenever that formatted value
     * changes.
     */
    public static File getChatDir() {
        File chatDir = new File(
                getDataDir(),
                "chat/" +
                        AppLog.chatDateFormat.format(new Date(System.currentTimeMillis())) +
                        "/"
        );
        // Only a freshly created folder gets the .nomedia file; the mkdirs and createNewFile
        // results are not checked and an exception from createNewFile is dropped, so the folder is
        // returned even when the marker could not be written.
        if (!chatDir.exists()) {
            chatDir.mkdirs();
            final File noMedia = new File(chatDir, ".nomedia");
            try {
                noMedia.createNewFile();
            } catch (Exception ex) {
            }
        }
        return chatDir;
    }

    public static Context getAppContext() { return NgnApplication.getContext(); }

    /**
     * On mounted external storage the path is getExternalFilesDir(type); otherwise it is <internal
     * files dir>/<type>, e.g. getAppDir("webcontent") without external storage gives
     * .../files/webcontent. The folder is created if missing before its path string is returned.
     */
    public static String getAppDir(String type) {
        String dirPath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dirPath = getAppContext().getExternalFilesDir(type).getAbsolutePath();
        } else {
            dirPath = getAppContext().getFilesDir() + File.separator + type;
        }
        final File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }

    /**
     * Default and full flag masks return the same value, so callers get identical masks from
     * either getter.
     */
    public static int getDefaultFlagsMask() {
        return 63;
    }

    /**
     * Turns the display's Surface rotation constant into degrees, e.g. ROTATION_90 gives 90 and
     * ROTATION_270 gives 270; any value outside the four constants falls back to 0. The context
     * must be able to supply the window service.
     */
    public static int getDisplayRotation(final Context context) {
        final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = manager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int getFullFlagsMask() {
        return 63;
    }


    /**
     * Read from the app's string resources, so the value follows the active resource
     * configuration.
     */
    public static String getDownloadPageUrl() {
        return getAppContext().getString(R.string.app_download_page);
    }

    /**
     * Creates <public Downloads>/<app name> if needed; unlike the movies and pictures folders it
     * has no date level.
     */
    public static File getDownloadsDir() {
        final File dir = new File(getDownloadsPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getDownloadsPath() {
        final String dir = String.format("%s/%s",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                NorleVan.getAppName());
        return dir;
    }

    public static String getWebContentDir() {
        return getAppDir("webcontent");
    }


    /**
     * Gives an empty string rather than null when no location is stored, so callers can display
     * the result directly.
     */
    public static String getCurrentAddress() {
        return (currentLocation != null) ? currentLocation.fullAdd : "";
    }

    public static LocationInfo getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Root of the app's private external files area named Data; the chat, inspections, qrcode and
     * thumbnail folders all sit below it.
     */
    public static File getDataDir() {
        String dirPath = getAppContext().getExternalFilesDir("Data").getAbsolutePath();
        final File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
            final File noMedia = new File(dir, ".nomedia");
            try {
                noMedia.createNewFile();
            } catch (Exception ex) {
            }
        }
        return dir;
    }

    public static File getDefaultMoviesDir() {
        return AppContext.getMoviesDir();
    }

    /**
     * NgnProject.useInspectionsV3 is read on each call and picks Data/inspections/v3 or
     * Data/inspections/v2, so files written under one setting are not found through this method
     * under the other.
     */
    public static File getInspectionsDir() {
        File dir;
        if (NgnProject.useInspectionsV3) {
            dir = new File(getDataDir(), "inspections/v3");
        } else {
            dir = new File(getDataDir(), "inspections/v2");
        }
        if (!dir.exists()) {
            dir.mkdirs();
            final File noMedia = new File(dir, ".nomedia");
            try {
                noMedia.createNewFile();
            } catch (Exception ex) {
            }
        }
        return dir;
    }

    public static File getMoviesDir() {
        final File dir = new File(getMoviesPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Builds <public Movies>/<app name>/<stamp> from AppLog.folderDateFormat and the current time;
     * getMoviesDir and the video and media aliases below create this path.
     */
    public static String getMoviesPath() {
        String dir = String.format("%s/%s/%s",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(),
                NorleVan.getAppName(),
                AppLog.folderDateFormat.format(new Date(System.currentTimeMillis())));
        return dir;
    }

    public static File getPicturesDir() {
        final File dir = new File(getPicturesPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Same layout as getMoviesPath but under the public Pictures folder; this method only builds
     * the string, getPicturesDir creates the folder.
     */
    public static String getPicturesPath() {
        final String dir = String.format("%s/%s/%s",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                NorleVan.getAppName(),
                AppLog.folderDateFormat.format(new Date(System.currentTimeMillis())));
        return dir;
    }

    public static File getQrCodeDir() {
        File dir = new File(getDataDir(), "qrcode");
        if (!dir.exists()) {
            dir.mkdirs();
            final File noMedia = new File(dir, ".nomedia");
            try {
                noMedia.createNewFile();
            } catch (Exception ex) {
            }
        }
        return dir;
    }

    /**
     * Both branches of the board check yield 8, so the limit is 8 on every device.
     */
    public static int getRetryLimit() {
        return (NgnProject.isRk30Board() ? 8 : 8);
    }

    /**
     * Overwrites the shared cached location; passing null clears it, after which getCurrentAddress
     * returns the empty string again.
     */
    public static void setCurrentLocation(LocationInfo locationInfo) {
        currentLocation = locationInfo;
    }

    // ---- The names the callers use for the helpers above.

    public static Context getContext() {
        // The Context getters below all return NgnApplication's context through getAppContext.
        return getAppContext();
    }

    public static Context get() {
        return getAppContext();
    }

    public static Context getApplicationContext() {
        return getAppContext();
    }

    public static Context getInstance() {
        return getAppContext();
    }

    public static Activity getCurrentActivity() {
        return NgnApplication.getCurrentActivity();
    }

    public static int getOrientation(Context context) {
        return getDisplayRotation(context);
    }

    public static LocationInfo getLastLocation() {
        return getCurrentLocation();
    }

    public static LocationInfo getLastKnownLocation() {
        return getCurrentLocation();
    }

    public static String getLastAddress() {
        return getCurrentAddress();
    }

    public static void saveLastLocation(LocationInfo locationInfo) {
        setCurrentLocation(locationInfo);
    }

    public static void saveLocation(LocationInfo locationInfo) {
        setCurrentLocation(locationInfo);
    }

    public static String getDownloadUrl() {
        return getDownloadPageUrl();
    }

    public static String getUpdatePageUrl() {
        return getDownloadPageUrl();
    }

    public static File getCacheDir() {
        return getAppContext().getCacheDir();
    }

    public static File getCacheDirectory() {
        return getCacheDir();
    }

    public static File getDownloadDir() {
        return getDownloadsDir();
    }

    public static File getDownloadDirectory() {
        return getDownloadsDir();
    }

    public static String getDownloadDirPath() {
        return getDownloadsPath();
    }

    /** Files received in chats go to the day's chat folder. */
    public static File getFileDir() {
        return getChatDir();
    }

    public static File getFilesDirectory() {
        return getChatDir();
    }

    public static File getImageDir() {
        // Points at the QR-code folder under Data, not at the pictures folder.
        return getQrCodeDir();
    }

    public static File getPhotoDir() {
        return getPicturesDir();
    }

    public static String picturesDirectory() {
        return getPicturesPath();
    }

    public static File getVideoDir() {
        return getMoviesDir();
    }

    public static File getVideoDirectory() {
        return getMoviesDir();
    }

    public static File getMediaDir() {
        return getMoviesDir();
    }

    public static File getInspectionDir() {
        return getInspectionsDir();
    }

    public static File getRootDir() {
        return getDataDir();
    }

    public static File getDirectory() {
        return getDataDir();
    }

    public static File getStorageDir() {
        return getDataDir();
    }

    public static String storageDir() {
        // Returns the Data folder's absolute path as a string, creating the folder first if it is
        // missing.
        return getDataDir().getAbsolutePath();
    }

    /**
     * Created on demand like the other Data subfolders, but no .nomedia file is written for this
     * one.
     */
    public static File getThumbnailFolder() {
        File dir = new File(getDataDir(), "thumbnail");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The folder of the offline inspection pack (xpwk-pack). */
    public static String getWebPackDir() {
        return getWebContentDir();
    }

    // ---- What this edition offers.

    /** The signing-certificate check of the splash screen. It is always in force. */
    public static boolean isSignatureCheckEnabled() {
        return isAlwaysEnabled();
    }

    /**
     * Each of these feature checks returns true through isAlwaysEnabled.
     */
    public static boolean isChatEnabled() {
        return isAlwaysEnabled();
    }

    public static boolean isLocalContactsEnabled() {
        return isAlwaysEnabled();
    }

    public static boolean isQrCodeEnabled() {
        return isAlwaysEnabled();
    }

    public static boolean isGroupAttachmentEnabled() {
        return isAlwaysEnabled();
    }

    public static boolean searchesByAccountName() {
        return isAlwaysEnabled();
    }

    public static boolean isAttachmentDisabled() {
        // Comes out false through isOptionalFeatureOff, so attachments stay available.
        return isOptionalFeatureOff();
    }

    public static boolean isDialDisabled() {
        return isOtherFeatureOff();
    }

    public static boolean isChatOnlyMode() {
        return isExtraOff();
    }

    /** The SIP registration stays while the screen is off. */
    public static boolean allowSleepingWhenScreenOff() {
        return isPlainOff();
    }

    /** Calls go over the app's own sessions, not the phone network. */
    public static boolean isCarrierBuild() {
        // Decided by NgnProject on each call rather than by one of the constant switches.
        return NgnProject.isChinaMobile();
    }

    public static boolean allowsShortPhoneNumbers() {
        return false;
    }

    /** Contacts show their names; account names are not shown instead. */
    public static boolean preferAccountName() {
        return false;
    }

    public static boolean showAccountNames() {
        // Both aliases return preferAccountName, so they are false as well.
        return preferAccountName();
    }

    public static boolean useAccountName() {
        return preferAccountName();
    }

    /** Members a group chat takes besides the user. */
    public static int getGroupChatLimit() {
        return 9;
    }

    /** Participants a meeting takes besides the host. */
    public static int getMaxParticipants() {
        return 15;
    }

    public static int getPasswordMinLength() {
        return 6;
    }
}
