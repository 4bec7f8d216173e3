package com.selvovel.support.logger;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends CSV lines (time, level, tag, message) to logs_yyyyMMdd.csv in a directory.
 */
public class CsvFormatStrategy implements FormatStrategy {
    private static final String[] LEVELS = {"", "", "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};
    private final String tag;
    private final File dir;

    private CsvFormatStrategy(Builder builder) {
        tag = builder.tag;
        dir = new File(builder.path != null ? builder.path
                : Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "logger");
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public synchronized void log(int priority, String onceOnlyTag, String message) {
        Date now = new Date();
        String line = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US).format(now) + ","
                + LEVELS[Math.max(0, Math.min(priority, LEVELS.length - 1))] + ","
                + (onceOnlyTag != null ? onceOnlyTag : tag) + ","
                + message.replace("\n", " <br> ").replace(',', ';') + "\n";
        File file = new File(dir, "logs_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".csv");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w(tag, "can't write " + file, e);
        }
    }

    public static class Builder {
        private String tag = "PRETTY_LOGGER";
        private String path;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public CsvFormatStrategy build() {
            return new CsvFormatStrategy(this);
        }
    }
}
