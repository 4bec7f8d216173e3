package com.selvovel.glxss.common.thread.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * An IExecutor over a pool that names its tasks: each task runs under its command name.
 */
public class ThreadExecutor implements IExecutor {
    private final CommandExecutorService service;

    ThreadExecutor(CommandExecutorService service) {
        this.service = service;
    }

    @Override
    public void execute(String commandName, Runnable runnable) {
        synchronized (service) {
            service.getCommandNameMap().put(runnable, commandName);
        }
        service.execute(runnable);
    }

    @Override
    public Future<?> submit(String commandName, Runnable runnable) {
        ThreadPoolLog.d(service.getPrefixName(), "submit %s", commandName);
        return service.submit(runnable);
    }

    @Override
    public <T> Future<T> submit(String commandName, Runnable runnable, T result) {
        ThreadPoolLog.d(service.getPrefixName(), "submit %s", commandName);
        return service.submit(runnable, result);
    }

    @Override
    public <T> Future<T> submit(String commandName, Callable<T> callable) {
        ThreadPoolLog.d(service.getPrefixName(), "submit %s", commandName);
        return service.submit(callable);
    }

    @Override
    public String getPrefixName() {
        return service.getPrefixName();
    }

    @Override
    public boolean remove(Runnable runnable) {
        return service.remove(runnable);
    }

    @Override
    public boolean isShutdown() {
        return service.isShutdown();
    }

    /** Gives the owner of an executor the pool's shutdown, which IExecutor does not offer. */
    public static final class Exposed {
        private final IExecutor executor;

        public Exposed(IExecutor executor) {
            this.executor = executor;
        }

        public void shutdown() {
            if (executor instanceof ThreadExecutor) {
                ((ThreadExecutor) executor).service.shutdown();
            }
        }
    }
}
