/*
 * Appends text to log files inside a per-day directory on external storage and creates that
 * directory when it is missing. The public methods are synchronized on the class, so writes made
 * through them never run at the same time. writeLogFile picks today's directory. appendToFile
 * writes only while external storage is mounted, and it logs I/O failures rather than throwing
 * them.
 */
package app.logging;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public abstract class FileLogger {

    public final static String logDirectory = String.format("%s/%s",
            Environment.getExternalStorageDirectory().getAbsolutePath(),
            "Android/data/com.example.facepro/files/logs");

    public static synchronized String currentLogDirectory() {
        Date date = new Date(System.currentTimeMillis());
        String dateS = CameraLogger.dateFormat.format(date);
        // The trailing slash is required because appendToFile joins the directory and the file
        // name by plain concatenation.
        return logDirectory + "/" + dateS + "/";
    }

    public static synchronized void writeLogFile(String filename, String content) {
        if (TextUtils.isEmpty(filename))
            throw new IllegalArgumentException("File name should not be empty!");
        appendToFile(currentLogDirectory(), filename, content);
    }

    public static synchronized void appendToFile(String logDirectory, String filename, String content) {
        // When storage is not mounted, the content is dropped without any error or log.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                if (!new File(logDirectory).exists()) {
                    // The mkdirs result is not checked; if creation fails, opening the stream
                    // below throws and the handler logs it.
                    new File(logDirectory).mkdirs();
                }
                FileOutputStream fOut = new FileOutputStream(logDirectory + filename, true);
                // getBytes encodes with the platform default charset.
                fOut.write(content.getBytes());
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                Log.e("facepro", "Exception 1: " + e.getMessage());
            }
        }
    }
}
