/*
 * Sends camera messages both to logcat at error level and, through FileLogger, to a file in the
 * current day's directory. Each file line starts with a time of day and ends with a newline.
 */
package app.logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class CameraLogger {

    public static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyyMMdd", Locale.UK);

    /**
     * kk counts hours from 1 to 24, so a time in the first hour after midnight is written with
     * hour 24.
     */
    public static SimpleDateFormat timeFormat =
            new SimpleDateFormat("kk:mm:ss.SSS");

    private static void writeLog(String filename, String msg) {

        Date date = new Date(System.currentTimeMillis());
        String dateX = dateFormat.format(date);
        // The file name prefix drops every "00" from the date
        if (dateX.contains("00"))
            dateX = dateX.replace("00", "");

        String time = timeFormat.format(date);
        // FileLogger places this trimmed-date file inside a directory named with the untrimmed
        // date.
        FileLogger.writeLogFile(dateX + filename, time + " " + msg + "\n");
    }

    public static void logExternalCamera(final String msg) {
        Log.e("externalcamera", "EXTERNAL CAMERA: " + msg);
        writeLog("_libusbcamera.txt", "EXTERNAL CAMERA: " + msg);
    }

    public static void logSelvovel(final String msg) {
        Log.e("selvovel", "SELVOVEL: " + msg);
        writeLog("_selvovel.txt", "EXTERNAL CAMERA: " + msg);
    }
}
