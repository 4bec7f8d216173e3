/*
 * Writes raw bytes to one log file at a time through a static buffered stream. open replaces any
 * existing file at the given path, write appends while a stream is open, and close flushes and
 * closes it. I/O errors are printed and swallowed, so callers never see a failure.
 */
package app.logging2;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class LogFileWriter {
    public static String storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    private static BufferedOutputStream outputStream;

    public static void open(String filename) {
        File file = new File(filename);
        if (file.exists()) file.delete();
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void write(byte[] bytes, int offset, int length) {
        // Writes made before a successful open are dropped without notice.
        if (outputStream != null) {
            try {
                outputStream.write(bytes, offset, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void close() {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
