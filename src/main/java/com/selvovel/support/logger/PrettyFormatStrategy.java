package com.selvovel.support.logger;

import android.util.Log;

/**
 * Logcat lines under one tag, optionally with the thread name and the calling methods.
 */
public class PrettyFormatStrategy implements FormatStrategy {
    private final String tag;
    private final boolean showThreadInfo;
    private final int methodCount;
    private final int methodOffset;

    private PrettyFormatStrategy(Builder builder) {
        tag = builder.tag;
        showThreadInfo = builder.showThreadInfo;
        methodCount = builder.methodCount;
        methodOffset = builder.methodOffset;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        String logTag = onceOnlyTag != null ? onceOnlyTag : tag;
        StringBuilder head = new StringBuilder();
        if (showThreadInfo) {
            head.append("Thread: ").append(Thread.currentThread().getName()).append('\n');
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int start = callerIndex(trace) + methodOffset;
        for (int i = 0; i < methodCount && start + i < trace.length; i++) {
            StackTraceElement e = trace[start + i];
            head.append("  at ").append(e.getClassName()).append('.').append(e.getMethodName())
                    .append('(').append(e.getFileName()).append(':').append(e.getLineNumber()).append(")\n");
        }
        Log.println(priority, logTag, head + message);
    }

    /** Index of the first stack frame outside this logger package. */
    private static int callerIndex(StackTraceElement[] trace) {
        String pkg = Logger.class.getPackage().getName();
        boolean inLogger = false;
        for (int i = 0; i < trace.length; i++) {
            boolean here = trace[i].getClassName().startsWith(pkg);
            if (inLogger && !here) {
                return i;
            }
            inLogger |= here;
        }
        return trace.length;
    }

    public static class Builder {
        private String tag = "PRETTY_LOGGER";
        private boolean showThreadInfo = true;
        private int methodCount = 2;
        private int methodOffset;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder showThreadInfo(boolean showThreadInfo) {
            this.showThreadInfo = showThreadInfo;
            return this;
        }

        public Builder methodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public Builder methodOffset(int methodOffset) {
            this.methodOffset = methodOffset;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(this);
        }
    }
}
