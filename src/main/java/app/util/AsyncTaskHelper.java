package app.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class AsyncTaskHelper {
    private static void executeTask(AsyncTask task, boolean asParallels, Object ... params) {
        executorHelper.executeOn(task, asParallels, params);
    }

    public static <T> void executeParallel(AsyncTask<T, ?, ?> task, T... params) {
        AsyncTaskHelper.executeTask(task, true, params);
    }

    public static <T> void executeSerial(AsyncTask<T, ?, ?> task, T... params) {
        AsyncTaskHelper.executeTask(task, false, params);
    }

    /** Runs the task on the serial executor, as AsyncTask.execute does. */
    public static <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
        AsyncTaskHelper.executeTask(task, false, params);
    }

    static abstract class executorHelper {
        executorHelper() {
        }

        public static void executeOn(AsyncTask task, boolean asParallels, Object ... params) {
            Executor executor = asParallels ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR;
            task.executeOnExecutor(executor, params);
        }
    }
}
