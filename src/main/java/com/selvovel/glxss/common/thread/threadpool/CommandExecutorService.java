/*
 * An ExecutorService that also exposes its name prefix, a map of command names and task removal.
 */
package com.selvovel.glxss.common.thread.threadpool;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

interface CommandExecutorService extends ExecutorService {

    String getPrefixName();

    HashMap getCommandNameMap();

    boolean remove(Runnable runnable);
}
