package com.selvovel.glxss.common.thread.threadpool;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {
    private ThreadPools() {
    }

    /** nThreads threads named "name-N"; further tasks queue. */
    public static IExecutor newFixedPool(int nThreads, String name) {
        return new ThreadExecutor(new CommandPool(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), name));
    }

    /**
     * core to max threads; when all max threads are busy the submitting thread waits for one, and
     * threads above core end after keepAlive idle.
     */
    public static IExecutor newExceedWaitPool(int core, int max, long keepAlive, TimeUnit unit, String name) {
        CommandPool pool = new CommandPool(core, max, keepAlive, unit, new SynchronousQueue<Runnable>(), name);
        pool.setRejectedExecutionHandler((r, executor) -> {
            if (executor.isShutdown()) {
                throw new RejectedExecutionException(name + " is shut down");
            }
            try {
                executor.getQueue().put(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException(e);
            }
        });
        return new ThreadExecutor(pool);
    }

    private static final class CommandPool extends ThreadPoolExecutor implements CommandExecutorService {
        private final String prefixName;
        private final HashMap<Runnable, String> commandNames = new HashMap<>();

        CommandPool(int core, int max, long keepAlive, TimeUnit unit, java.util.concurrent.BlockingQueue<Runnable> queue, String name) {
            super(core, max, keepAlive, unit, queue, new NamedThreadFactory(name));
            this.prefixName = name;
        }

        @Override
        public String getPrefixName() {
            return prefixName;
        }

        @Override
        public synchronized HashMap getCommandNameMap() {
            return commandNames;
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            String command;
            synchronized (this) {
                command = commandNames.remove(r);
            }
            if (command != null) {
                t.setName(prefixName + "-" + command);
                ThreadPoolLog.d(prefixName, "run %s", command);
            }
            super.beforeExecute(t, r);
        }
    }
}
