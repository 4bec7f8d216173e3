/*
 * Extends AppLog with crash-report helpers, log-folder listing and zipping, and FTP upload of a
 * log archive. Every Crashlytics call is gated by crashlyticsEnabled, and only initCrashReporting
 * turns that flag on, so these calls do nothing until it has run. The usual path is
 * getLogFolderNames to pick a folder, zipLogFolder to pack its files, then uploadLog to send the
 * zip on a background thread. uploadLog reports start, progress and result to an UploadCallback
 * and deletes the local file on success.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.FileUtils;
import com.pelnerio.norlevan.screen.ui.ContactIndexAdapter;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;
import app.databinding.shared.LoginManager;
import app.notification.NotificationEngine;
import app.engine.SessionManager;

public abstract class AppLogger
extends AppLog {
    /**
     * Set only by initCrashReporting. Every Crashlytics helper below checks it first and returns
     * early while it is false.
     */
    public static boolean crashlyticsEnabled;

    public static void setCrashKey(String key, String value) {
        if (!crashlyticsEnabled) {
            return;
        }
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * Builds one line from the tag and every bundle entry. For example, tag "X" with {a=1} gives
     * "X >  { a => 1;}", a null bundle gives "X >  {--- null ---}", and a null tag prints as
     * "null".
     */
    public static String describeBundle(String TAG, Bundle bundle) {
        String dt = " {";
        if (bundle == null) {
            dt = dt + "--- null ---";
        } else {
            for (String key : bundle.keySet()) {
                dt = dt + " " + key + " => " + bundle.get(key) + ";";
            }
        }
        dt = dt + "}";
        dt = String.valueOf(TAG) + " > " + dt;
        return dt;
    }

    /**
     * Collects every non-zip file under the folder, recursively, and zips them into a new archive
     * inside that same folder. The archive is named from the folder name, user identity, file tag
     * and device model. Leaving out .zip files keeps earlier archives out of the new one. Returns
     * null when there is nothing to zip.
     */
    public static String zipLogFolder(String direName) {
        File folder = FileUtils.getLogDirectory(direName);
        List<File> fileList = AppLogger.listZipFiles(folder);
        if (fileList.size() > 0) {
            String zipFileName = String.valueOf(folder.getAbsolutePath()) + "/" + folder.getName() + "-" + NotificationEngine.getInstance().getUserIdentity() + "-" + AppLog.getFileTag() + "-" + Build.MODEL + ".zip";
            AppLog.logInfo("AppLogger zipping file: " + zipFileName);
            ZipUtils.zipFiles(fileList, zipFileName);
            return zipFileName;
        }
        return null;
    }

    public static CharSequence[] getLogFolderNames() {
        ArrayList<String> folderNames = new ArrayList<String>();
        for (File f : new File(FileUtils.rootPath).listFiles()) {
            String name;
            // Only directories qualify, and a fixed set of folder names is skipped.
            if (!f.isDirectory() || "MiPushLog".equals(name = f.getName()) || "webcontent".equals(name) || "Movies".equals(name) || "BaiduMapSDKNew".equals(name) || "perf".equals(name) || "perfUploading".equals(name)) continue;
            folderNames.add(name);
        }
        // compareNames swaps its arguments, so the order is descending and ignores case. For
        // example, "b", "A", "c" come out as "c", "b", "A".
        Collections.sort(folderNames, new Comparator<String>(){

            private int compareNames(String lhs, String rhs) {
                return rhs.compareToIgnoreCase(lhs);
            }

            @Override
            public int compare(String lhs, String rhs) {
                return this.compareNames(lhs, rhs);
            }
        });
        return folderNames.toArray(new CharSequence[folderNames.size()]);
    }

    /**
     * Returns every file except .zip ones, because "*" accepts any name and ".zip" is passed as
     * the suffix to skip.
     */
    private static List<File> listZipFiles(File direName) {
        return AppLogger.listFilesMatching(direName, "*", ".zip");
    }

    /**
     * Recurses into subdirectories, and the skip suffix is tested before the filter. An empty or
     * "*" filter accepts every remaining file; otherwise the name must end with the filter. Both
     * checks ignore case. An empty or unreadable directory yields an empty list.
     */
    private static List<File> listFilesMatching(File directoryName, String filter, String lowCaseSkipString) {
        ArrayList<File> fileList = new ArrayList<File>();
        File[] files = directoryName.listFiles();
        if (files == null || files.length == 0) {
            return fileList;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                fileList.addAll(AppLogger.listFilesMatching(file, filter, lowCaseSkipString));
                continue;
            }
            if (file.getName().toLowerCase().endsWith(lowCaseSkipString.toLowerCase())) continue;
            if (!TextUtils.isEmpty(filter) && !"*".equals(filter)) {
                if (!file.getName().toLowerCase().endsWith(filter.toLowerCase())) continue;
                fileList.add(file);
                continue;
            }
            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Tags crash reports with the given user name plus keys for the server, project, app id and
     * build flags.
     */
    public static void setCrashUser(String username) {
        if (!crashlyticsEnabled) {
            return;
        }
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(username);
        crashlytics.setCustomKey("server1", SessionManager.getPrimaryServer());
        crashlytics.setCustomKey("project", String.valueOf(NgnProject.brand) + ", " + NgnProject.appCode);
        crashlytics.setCustomKey("appid", String.valueOf(NgnApplication.getAppPackage()) + ", " + NgnProject.getBuildSuffix());
        crashlytics.setCustomKey("release_date", "2024-10-22 11:57");
        crashlytics.setCustomKey("more", "store=" + NgnProject.isStoreBuild + ", release=" + NgnProject.isDebug + ", smartglass=" + NgnProject.isSgBuild + ", testing=" + NgnProject.isRemote + ", debug=false");
    }

    /**
     * Sets the same keys as setCrashUser, but the user id is built as identity@primary server, and
     * the secondary server is added as server2.
     */
    public static void setCrashUserFromAccount() {
        if (!crashlyticsEnabled) {
            return;
        }
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(NotificationEngine.getInstance().getUserIdentity() + "@" + SessionManager.getPrimaryServer());
        crashlytics.setCustomKey("server1", SessionManager.getPrimaryServer());
        crashlytics.setCustomKey("server2", SessionManager.getSecondaryServer());
        crashlytics.setCustomKey("project", String.valueOf(NgnProject.brand) + ", " + NgnProject.appCode);
        crashlytics.setCustomKey("appid", String.valueOf(NgnApplication.getAppPackage()) + ", " + NgnProject.getBuildSuffix());
        crashlytics.setCustomKey("release_date", "2024-10-22 11:57");
        crashlytics.setCustomKey("more", "store=" + NgnProject.isStoreBuild + ", release=" + NgnProject.isDebug + ", smartglass=" + NgnProject.isSgBuild + ", testing=" + NgnProject.isRemote + ", debug=false");
    }

    /**
     * The flag doubles as a guard, so repeated calls return at once and do not initialise Firebase
     * again.
     */
    public static void initCrashReporting(Context context) {
        if (crashlyticsEnabled) {
            return;
        }
        crashlyticsEnabled = true;
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * Acts only when contact is null. It gathers context according to the adapter type: a
     * ContactListAdapter yields the group at position and that group's children; a
     * ContactIndexAdapter yields the contacts under the clicked letter; a String is appended as it
     * is; any other type adds nothing.
     */
    public static void logContactError(String TAG, NgnContact contact, Object adapter, int position, int childPosition) {
        if (contact == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(TAG);
            sb.append(">> contact is NULL >> info: ");
            sb.append("\n");
            if (adapter instanceof ContactListAdapter) {
                ContactListAdapter contactListAdapter = (ContactListAdapter)adapter;
                ArrayList<NgnContact> groupList = new ArrayList<NgnContact>();
                NgnContact groupContact = contactListAdapter.getGroup(position);
                groupList.add(groupContact);
                sb.append("\n getGroupContact: ").append(ContactListAdapter.describeContacts(groupList)).append("\n").append(" getPositionClick: ").append(childPosition).append("\n").append(" getChildList: ");
                // Children are looked up in the returned map, keyed by that same group contact.
                List<NgnContact> childList = NotificationEngine.getInstance().getContactManager().getGroupChildren(groupContact).get(groupContact);
                for (NgnContact childContact : childList) {
                    if (childContact != null) {
                        sb.append("\n ").append(childContact.isGroup() ? "group:" : "child:").append(">>").append(childContact.getUserId());
                        continue;
                    }
                    sb.append("\n").append("contact null");
                }
            } else if (adapter instanceof ContactIndexAdapter) {
                ContactIndexAdapter contactIndexAdapter = (ContactIndexAdapter)adapter;
                // position indexes the letter bar, so 0 is '#', 1 is 'A' and 26 is 'Z'. The same
                // position selects the contact list.
                sb.append("\n alphabet click: ").append("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(position)).append("\n").append(" getPositionClick: ").append(childPosition).append("\n").append(" getChildList: ");
                List<NgnContact> contactList = (List<NgnContact>) contactIndexAdapter.getGroup(position);
                for (NgnContact c : contactList) {
                    if (c == null) continue;
                    sb.append("\n").append(" name: ").append(c.getDisplayName()).append(" phone: ").append(c.getPrimaryNumber());
                }
            } else if (adapter instanceof String) {
                String info = (String)adapter;
                sb.append(info);
            }
            if (crashlyticsEnabled) {
                FirebaseCrashlytics.getInstance().log(sb.toString());
            }
            // contact is null here, so this call throws after the details were logged
            contact.getUserId();
        }
    }

    public static void logCrashMessage(String message) {
        if (!crashlyticsEnabled) {
            return;
        }
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * A message goes to the debug log only when LoginManager.logLogin returns false for it.
     */
    public static void logMessage(String message) {
        if (!LoginManager.logLogin(message)) {
            AppLog.logDebug(message);
        }
    }

    /**
     * Uses a callback whose methods do nothing, so only the logging and the delete-on-success
     * behaviour remain.
     */
    public static void uploadLog(String path) {
        AppLogger.uploadLog(path, new UploadCallback(){

            @Override
            public void onUploadStarted() {
            }

            @Override
            public void onUploadProgress(int percent) {
            }

            @Override
            public void onUploadFinished(UploadCallback callback, boolean success) {
            }
        });
    }

    /**
     * Runs on the parallel AsyncTask pool, so the upload does not wait behind serial tasks.
     * onPreExecute, onProgressUpdate and onPostExecute run on the main thread, so the callback
     * sees started, then progress percentages, then finished.
     */
    public static void uploadLog(String path, UploadCallback callback) {
        AppLog.logInfo("AppLogger uploadLog2Server: " + path);
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Integer, Boolean>(){

            protected void onProgressUpdate(Integer ... progress) {
                super.onProgressUpdate(progress);
                if (callback != null) {
                    callback.onUploadProgress(progress[0]);
                }
            }

            protected Boolean doInBackground(Void ... params) {
                try {
                    File file = new File(path);
                    FTPClient ftp = new FTPClient();
                    // the log server, "host:port" (a setting can point it at another server)
                    String[] server = NotificationEngine.getInstance().getPreferences().getString("LOG_UPLOAD_SERVER", "logs.example:21").split(":");
                    // The setting is split on ':' into host and port. A value without a port, or
                    // with a non-numeric port, throws, and the catch below turns that into a false
                    // result.
                    ftp.connect(InetAddress.getByName(server[0]), Integer.parseInt(server[1]));
                    boolean isLogin = ftp.login("YOUR_FTP_USER", "YOUR_FTP_PASSWORD");
                    ftp.changeWorkingDirectory("/uploads/app/crashlog/");
                    ftp.setFileType(2);
                    ftp.enterLocalPassiveMode();
                    ftp.setConnectTimeout(15000);
                    // The file size is read once so that the listener can turn byte counts into
                    // percentages.
                    final long length = file.length();
                    ftp.setCopyStreamListener(new CopyStreamListener(){
                        private int lastPercent = -1;

                        @Override
                        public void bytesTransferred(CopyStreamEvent event) {
                        }

                        @Override
                        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                            // For example, 512 of 2048 bytes gives 25. Integer division floors the
                            // value, so 100 is reached only when every byte has been sent.
                            long percent = 100 * totalBytesTransferred / length;
                            // Publishing only when the whole percent changes gives at most one UI
                            // update per percent, rather than one per buffer.
                            if (percent != (long)this.lastPercent) {
                                publishProgress(new Integer[]{(int)percent});
                                this.lastPercent = (int)percent;
                            }
                        }
                    });
                    FileInputStream in = new FileInputStream(file);
                    boolean result = ftp.storeFile(file.getName(), in);
                    in.close();
                    ftp.logout();
                    ftp.disconnect();
                    AppLog.logInfo("Upload log success > " + result + " isLogin ? " + isLogin);
                    // Success requires both a successful login and a stored file.
                    if (isLogin && result) {
                        return true;
                    }
                    return false;
                }
                catch (Exception e) {
                    // Any exception, whether from connecting, logging in or I/O, is logged and
                    // reported as false rather than thrown.
                    AppLog.logInfo("Upload file " + path + " has failed > " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }

            protected void onPostExecute(Boolean success) {
                // On success the local file is deleted and the TIME_MEETING_STARTED setting is
                // cleared. On failure the file stays on disk.
                if (success.booleanValue()) {
                    NotificationEngine.getInstance().getConfigManager().putString("TIME_MEETING_STARTED", "", true);
                    File file = new File(path);
                    file.delete();
                }
                if (callback != null) {
                    AppLog.logInfo("AppLogger onEndUploading: " + path);
                    // The callback receives itself as the first argument.
                    callback.onUploadFinished(callback, success.booleanValue());
                }
            }

            protected void onPreExecute() {
                if (callback != null) {
                    AppLog.logInfo("AppLogger onStartUploading: " + path);
                    callback.onUploadStarted();
                }
            }
        }, new Void[0]);
    }

    /**
     * Methods are called on the main thread in this order: started, then zero or more progress
     * values from 0 to 100, then finished.
     */
    public static interface UploadCallback {
        public void onUploadFinished(UploadCallback callback, boolean success);

        public void onUploadProgress(int percent);

        public void onUploadStarted();
    }
}
