/*
 * A thread factory that names each new thread with the prefix and a counter starting at 1.
 */
package com.selvovel.glxss.common.thread.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    NamedThreadFactory(String commandName) {
        this.namePrefix = commandName;
    }

    public String getPrefix() {
        return namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement keeps numbers unique across concurrent calls; for example, the prefix
        // "io" gives io-1, then io-2.
        return new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
    }
}
