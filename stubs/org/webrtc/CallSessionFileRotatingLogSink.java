// Stand-in for org.webrtc.CallSessionFileRotatingLogSink of the app's WebRTC build (native media engine, not
// served): writes the engine's log lines (Logging) of the given severity and above to a file in a folder; when the
// file would pass its size limit it is moved aside (name + ".1") and a new one begins.
package org.webrtc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CallSessionFileRotatingLogSink {
    private final File file;
    private final long maxFileSize;
    private final Logging.Severity severity;
    private String id;

    public CallSessionFileRotatingLogSink(String dirPath, String fileName, int maxFileSize, Logging.Severity severity) {
        File dir = new File(dirPath);
        dir.mkdirs();
        this.file = new File(dir, fileName);
        this.maxFileSize = maxFileSize;
        this.severity = severity;
        synchronized (Logging.class) {
            Logging.sinks.add(this);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void dispose() {
        synchronized (Logging.class) {
            Logging.sinks.remove(this);
        }
    }

    void write(Logging.Severity lineSeverity, String line) {
        if (lineSeverity.compareTo(severity) < 0) {
            return;
        }
        if (file.length() + line.length() + 1 > maxFileSize) {
            file.renameTo(new File(file.getPath() + ".1"));
        }
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            // The log folder is gone: the line is lost, as a log sink loses it.
        }
    }
}
