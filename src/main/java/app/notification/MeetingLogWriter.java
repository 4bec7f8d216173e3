/*
 * Appends timestamped lines to a text file under the app data directory, batching them in memory
 * under a shared lock. Every third append writes the batch and starts a new buffer, and flush
 * writes whatever is left. Writing happens only when external storage reports "mounted".
 */
package app.notification;

import android.os.Environment;

import org.norlevan.ngn.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public abstract class MeetingLogWriter {
    private static Object lock = new Object();
    /**
     * Number of entries buffered since the last write; each write resets it to 0.
     */
    private static int pendingCount = 0;
    private static StringBuilder logBuffer = new StringBuilder();

    private static String create(String message) {
        // hh gives a 12-hour clock hour with no AM or PM marker.
        return new SimpleDateFormat("dd/MM/yyyy - hh:mm:ss").format(Long.valueOf(System.currentTimeMillis())) + " :::: " + message + "\n";
    }

    public static void flush() {
        synchronized (lock) {
            if (pendingCount > 0) {
                writeText(AppContext.getDataDir().getAbsolutePath() + "/meeting_group_log/", "meeting_group_log.txt", logBuffer.toString());
                pendingCount = 0;
                logBuffer = new StringBuilder();
            }
        }
    }

    public static void append(String message) {
        synchronized (lock) {
            String entry = create(message);
            pendingCount++;
            logBuffer.append(entry);

            // For example, the third call makes the count 3, which is above 2, so all three lines
            // are written at once.
            if (pendingCount > 2) {
                writeText(AppContext.getDataDir().getAbsolutePath() + "/meeting_group_log/", "meeting_group_log.txt", logBuffer.toString());
                pendingCount = 0;
                logBuffer = null;
                logBuffer = new StringBuilder();
            }
        }
    }

    public static void writeText(String directory, String fileName, String text) {
        writeBytes(directory, fileName, text.getBytes());
    }

    public static void writeBytes(String directory, String fileName, byte[] content) {
        if (Environment.getExternalStorageState().equals("mounted")) {
            try {
                if (!new File(directory).exists()) {
                    new File(directory).mkdirs();
                }

                // Opened in append mode, so each write adds to the file. The directory string must
                // end with a slash, since the file name is joined on directly.
                FileOutputStream out = new FileOutputStream(directory + fileName, true);
                out.write(content);
                out.flush();
                out.close();
            } catch (IOException e) {
                LogUtil.error("facepro", "Exception 11: " + e.getMessage());
            }
        }
    }
}
