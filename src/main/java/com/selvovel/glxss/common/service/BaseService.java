/*
 * A base Android service that owns one background looper thread and a handle to the main thread,
 * and lets subclasses schedule or cancel runnables on either one. onCreate builds the worker
 * handler through AsyncHandler and records that thread's id. onDestroy quits the looper and clears
 * the handler. Both steps run under the write half of a fair read-write lock, and queueEvent and
 * removeEvent hold the read half while they use the handler. A queueEvent call made while no
 * worker handler exists is logged and dropped.
 */
package com.selvovel.glxss.common.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import com.selvovel.glxss.common.thread.AsyncHandler;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 功能：提供工作线程，完成耗时、IO密集型或其他相对耗时的操作
 */
public abstract class BaseService extends Service {
    private static final String TAG = "BaseService";

    /**
     * Bound to the main looper, so tasks posted here run on the UI thread whatever thread posts
     * them.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached so runOnUiThread can decide whether to run a task inline with a plain reference
     * comparison.
     */
    private final Thread uiThread = uiHandler.getLooper().getThread();

    /**
     * 消息处理 handler
     */
    private Handler workerHandler;

    /**
     * Stays -1 until onCreate sets it, so before then no thread can match it and the inline path
     * in queueEvent is never taken.
     */
    private long workerThreadId = -1;

    //工作线程锁
    private ReentrantReadWriteLock workerLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // A fair lock hands the lock to waiting threads in roughly the order they arrived.
        workerLock = new ReentrantReadWriteLock(true);
        workerLock.writeLock().lock();
        if (null == workerHandler) {
            workerHandler = AsyncHandler.createHandler(TAG);
            workerThreadId = workerHandler.getLooper().getThread().getId();
        }
        workerLock.writeLock().unlock();
    }

    @Override
    public synchronized void onDestroy() {
        workerLock.writeLock().lock();
        if (workerHandler != null) {
            try {
                // Looper.quit discards pending messages, so queued tasks that have not run yet are
                // dropped; any exception thrown here is ignored.
                workerHandler.getLooper().quit();
            } catch (Exception ignore) {
            }
            workerHandler = null;
        }
        workerLock.writeLock().unlock();
        super.onDestroy();
    }

    /**
     * 在工作线程中延时执行某项任务
     *
     * @param task        任务
     * @param delayMillis 延时时间间隔
     */
    protected final synchronized void queueEvent(final Runnable task, long delayMillis) {
        if (null == task) {
            LogUtil.w(TAG, "task is null");
            return;
        }
        if (null == workerHandler) {
            LogUtil.w(TAG, "WorkerHandler not created");
            return;
        }
        workerLock.readLock().lock();
        try {
            if (null == workerHandler) {
                LogUtil.w(TAG, "WorkerHandler not created");
            } else {
                // Removing first means a second queue of the same runnable replaces its earlier
                // pending post. For example, queueEvent(r, 500) followed by queueEvent(r, 100)
                // leaves only the 100 ms post.
                workerHandler.removeCallbacks(task);
                if (delayMillis > 0) {
                    workerHandler.postDelayed(task, delayMillis);
                } else {
                    // A zero or negative delay from the worker thread itself runs the task
                    // synchronously while the read lock and the service monitor are held. From any
                    // other thread it is posted to the end of the queue.
                    if (workerThreadId == Thread.currentThread().getId()) {
                        task.run();
                    } else {
                        workerHandler.post(task);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        } finally {
            workerLock.readLock().unlock();
        }
    }

    /**
     * 取消在工作线程中的队列或立即执行某项任务
     *
     * @param task 任务
     */
    protected final synchronized void removeEvent(final Runnable task) {
        if (null == task) {
            LogUtil.w(TAG, "task is null");
            return;
        }
        try {
            // The lock is taken inside the try. If onCreate has not run, workerLock is null, and
            // the resulting exception is logged here.
            workerLock.readLock().lock();
            if (null != workerHandler) {
                workerHandler.removeCallbacks(task);
            }
            workerLock.readLock().unlock();
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        }

    }

    /**
     * 取消在UI主线程中的队列或立即执行某项任务
     *
     * @param task 任务
     */
    public final void removeFromUiThread(final Runnable task) {
        if (null == task) {
            LogUtil.w(TAG, "task is null");
            return;
        }
        // This only cancels pending posts; a task that is already running keeps going.
        uiHandler.removeCallbacks(task);
    }

    /**
     * 在UI主线程中延时执行某项任务
     *
     * @param task        任务
     * @param delayMillis 延时时间间隔
     */
    public final void runOnUiThread(final Runnable task, long delayMillis) {
        if (null == task) {
            LogUtil.w(TAG, "task is null");
            return;
        }
        uiHandler.removeCallbacks(task);
        // The task runs inline only when the delay is non-positive and the caller is already on
        // the main thread, and exceptions from that run are logged. Every other case goes through
        // postDelayed.
        if (delayMillis <= 0 && Thread.currentThread() == uiThread) {
            try {
                task.run();
            } catch (Exception e) {
                LogUtil.w(TAG, e);
            }
        } else {
            uiHandler.postDelayed(task, delayMillis);
        }
    }
}
