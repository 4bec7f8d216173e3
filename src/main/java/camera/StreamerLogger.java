package camera;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.logging.FileLogger;

/**
 * Live-stream logging: log() goes to logcat; a logger made for one stream also writes its lines
 * into that stream's log file.
 */
public class StreamerLogger {

    private static final String TAG = "streamer";
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private final String fileName;

    public StreamerLogger(String streamName) {
        this.fileName = "stream_" + streamName + ".txt";
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public void write(String msg) {
        log(msg);
        String time;
        synchronized (timeFormat) {
            time = timeFormat.format(new Date(System.currentTimeMillis()));
        }
        FileLogger.writeLogFile(fileName, time + " " + msg + "\n");
    }
}
