/*
 * Serves two jobs. Keyed text storage: each id maps to a hidden file named dot, hash of the id,
 * .cache in the app cache directory, and saveData, loadData, readData, hasData and clearData must
 * all build that name the same way. The inspection web pack: a bundled md5 and zip are copied from
 * assets on first run and unzipped, and later downloads compare a fresh md5 with the saved one,
 * fetching and unzipping a new zip only when they differ.
 */
package app.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import app.notification.AppContext;
import listener.DownloadCallback;
import listener.DownloadProgressListener;
import app.net.AppSetup;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.NgnStringUtils;

public abstract class WebCacheInterface {
    public static void clearData(String id) {
        String filePath = AppContext.getCacheDir().getAbsolutePath();
        // The id is hashed into the name, so any characters in it are allowed in the key.
        String fileName = "/." + NgnStringUtils.hash(id) + ".cache";
        log("JS clearData: " + id + "," + filePath + fileName);

        try {
            File file = new File(filePath + fileName);
            file.delete();
        } catch (Exception e) {
            log("Exception 1 > " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns true only when it created the target file just now; an existing file is left
     * untouched and gives false, and any exception also gives false. Callers use true as the
     * signal that fresh content needs processing.
     */
    public static boolean copyAssetToFile(Activity activity, String assetFileName, String targetFileFullPath) {
        try {
            File outFile = new File(targetFileFullPath);
            if (!outFile.exists()) {
                FileOutputStream fos = new FileOutputStream(outFile);
                AssetManager assetManager = activity.getAssets();
                // To open file you can use
                InputStream is = assetManager.open(assetFileName);

                byte[] buffer = new byte[1024];
                while (true) {
                    int bytes = is.read(buffer);
                    if (bytes == -1) {
                        break;
                    }
                    fos.write(buffer, 0, bytes);
                }

                fos.flush();
                is.close();
                fos.close();
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public static void prepareInspectionPack(Activity activity) {
        String folder = AppContext.getWebPackDir();
        // The md5 copy goes first so a later downloadInspectionPackMd5 has a baseline to compare
        // against.
        copyAssetToFile(activity, "inspections/xpwk-pack.md5", folder + "/xpwk-pack.md5");
        try {
            File f = new File(folder + "/xpwk-pack/index.html");
            // Deleting the zip makes the copy below succeed again, which then re-runs the unzip.
            if (!f.exists()) {
                // something wrong happened before so zip file is available
                // -> delete it to extract zip file again
                deleteFile(folder + "/xpwk-pack.zip");
            }
        } catch (Exception ex) {
            // ignore this exception
        }
        // The unzip runs only when the zip was copied just now, so on a later start with the zip
        // in place nothing is extracted.
        if (copyAssetToFile(activity, "inspections/xpwk-pack.zip", folder + "/xpwk-pack.zip")) {
            // zip file is available -> extract now
            ZipUtils.unzip(folder, "/xpwk-pack.zip");
        }
    }

    public static void deleteFile(String filePath) {
        try {
            File f = new File(filePath);
            log("JS deleteFile: " + filePath + " >> existed ? " + f.exists());
            f.delete();
        } catch (Exception ex) {
            log("JS deleteFile: " + filePath + " >> failed by " + ex.getMessage());
        }
    }

    public static void downloadInspectionPackMd5(final String baseUrl) {
        final String folder = AppContext.getWebPackDir();
        final String oldMd5;

        // The old md5 must be read before the download, because the new one is saved to the same
        // file and overwrites it; it is "" when storage is not mounted or no file exists, which
        // makes the later comparison trigger a pack download.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (!new File(folder).exists()) {
                new File(folder).mkdirs();
            }
            File file = new File(folder + "/xpwk-pack.md5");
            if (file.exists() && file.isFile()) {
                oldMd5 = FileUtils.readFile(folder, "/xpwk-pack.md5");
            } else {
                oldMd5 = "";
            }
        } else {
            oldMd5 = "";
        }
        Log.d("whlwhl", "downloadInspectionPackMd5:" + baseUrl + "/xpwk-pack.md5");
        // The ver parameter carries the current millis, so every request URL is different.
        AppSetup.createParams(baseUrl + "/xpwk-pack.md5" + "?ver=" + new Date().getTime(), folder, "/xpwk-pack.md5")
                .setPriority(Priority.HIGH).build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                    }
                }).startDownload(new DownloadCallback() {
            @Override
            public void onError(ANError anError) {
                log("@downloadInspectionPackMd5 @onError " + anError.getErrorDetail() + " code = "
                        + anError.getErrorCode() + "\n" + anError.getErrorBody());
            }

            @Override
            public void onDownloadComplete() {
                String newMd5 = FileUtils.readFile(folder, "/xpwk-pack.md5");
                log("@downloadInspectionPackMd5 oldMd5 " + oldMd5 + " newMd5 = " + newMd5);

                // Only a changed checksum downloads the zip.
                if (!newMd5.equals(oldMd5)) {
                    downloadInspectionPack(baseUrl);
                }
            }
        });
    }

    public static void downloadInspectionPack(final String baseUrl) {
        final String folder = AppContext.getWebPackDir();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (!new File(folder).exists()) {
                new File(folder).mkdirs();
            }
            File f = new File(folder + "/xpwk-pack.zip");
            // The old zip is removed first so the download writes a fresh file.
            f.delete();     // download a new one!
        }

        log("@downloadInspectionWebSource:" + baseUrl + "/xpwk-pack.zip");
        AppSetup.createParams(baseUrl + "/xpwk-pack.zip" + "?ver=" + new Date().getTime(), folder, "/xpwk-pack.zip")
                .setPriority(Priority.HIGH).build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                    }
                }).startDownload(new DownloadCallback() {
            @Override
            public void onError(ANError anError) {
                log("downloadInspectionWebSource @onError "
                        + anError.getErrorDetail() + " code = "
                        + anError.getErrorCode()
                        + "\n" + anError.getErrorBody());
                // Removing the md5 after a failed zip download means the next md5 check starts
                // from "" and so retries the pack.
                deleteFile(folder + "/xpwk-pack.md5");
            }

            @Override
            public void onDownloadComplete() {
                ZipUtils.unzip(folder, "/xpwk-pack.zip");
            }
        });
    }

    public static boolean hasData(String id) {
        String filePath = AppContext.getCacheDir().getAbsolutePath();
        String fileName = "/." + NgnStringUtils.hash(id) + ".cache";
        File file = new File(filePath + fileName);
        return file.exists() && file.isFile();
    }

    public static String loadData(String id) {
        String filePath = AppContext.getCacheDir().getAbsolutePath();
        String fileName = "/." + NgnStringUtils.hash(id) + ".cache";
        log("JS loadData: " + id + ", " + filePath + fileName);

        try {
            FileInputStream fin = new FileInputStream(filePath + fileName);
            // The whole file is read in one call sized by available(), and the bytes are decoded
            // with the default charset, matching how saveData encodes them; any failure gives "".
            byte[] bytes = new byte[fin.available()];
            fin.read(bytes);
            fin.close();

            return new String(bytes);
        } catch (Exception e) {
            log("Exception 0 > " + Log.getStackTraceString(e));
            return "";
        }
    }

    public static void log(String s) {
        Log.w("WebAppInterface", s);
    }

    public static String readData(String id) {
        String filePath = AppContext.getCacheDir().getAbsolutePath();
        String fileName = "/." + NgnStringUtils.hash(id) + ".cache";
        log("JS readData: " + id + ", " + filePath + fileName);
        // Unlike loadData, this goes through FileUtils.readFile, so its result on a missing file
        // is whatever that method returns.
        return FileUtils.readFile(filePath, fileName);
    }

    public static void saveData(String id, String content) {
        String filePath = AppContext.getCacheDir().getAbsolutePath();
        String fileName = "/." + NgnStringUtils.hash(id) + ".cache";
        log("JS saveData: " + id + ", " + filePath + fileName);

        // Nothing is written unless external storage reports mounted; IO failures are only logged.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                if (!new File(filePath).exists()) {
                    new File(filePath).mkdirs();
                }
                File file = new File(filePath + fileName);
                // Deleting first means the new content fully replaces the old file.
                file.delete();      // delete existing file

                FileOutputStream f = new FileOutputStream(file);
                f.write(content.getBytes());
                f.flush();
                f.close();
            } catch (IOException e) {
                log("Exception 11: " + Log.getStackTraceString(e));
            }
        }
    }
}
