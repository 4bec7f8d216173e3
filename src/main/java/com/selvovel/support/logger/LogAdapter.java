package com.selvovel.support.logger;

/** Where Logger sends each line: decides whether to log it, then writes it. */
public interface LogAdapter {
    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
