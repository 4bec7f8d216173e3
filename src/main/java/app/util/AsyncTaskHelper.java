/*
 * Starts AsyncTask instances on an executor the caller picks: each public method passes a parallel
 * flag through executeTask to the nested helper, which maps it to an executor and calls
 * executeOnExecutor.
 */
package app.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class AsyncTaskHelper {
    private static void executeTask(AsyncTask task, boolean asParallels, Object ... params) {
        executorHelper.executeOn(task, asParallels, params);
    }

    @SafeVarargs
    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P ... params) {
        AsyncTaskHelper.executeTask(task, true, params);
    }

    @SafeVarargs
    public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P ... params) {
        AsyncTaskHelper.executeTask(task, false, params);
    }

    /** Runs the task on the serial executor, as AsyncTask.execute does. */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P ... params) {
        AsyncTaskHelper.executeTask(task, false, params);
    }

    static abstract class executorHelper {
        executorHelper() {
        }

        public static void executeOn(AsyncTask task, boolean asParallels, Object ... params) {
            // True picks the shared thread pool, where tasks may overlap; false picks the serial
            // executor, which runs tasks one at a time in submission order.
            Executor executor = asParallels ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR;
            // Each AsyncTask instance can be executed only once.
            task.executeOnExecutor(executor, params);
        }
    }
}
