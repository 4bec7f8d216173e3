/*
 * Factory and shutdown helpers for Handlers bound to a freshly started HandlerThread. Each
 * createHandler call starts a new named thread, waits in getLooper until that thread's looper
 * exists, and then wraps it. The private constructors force creation through these factories. quit
 * drops pending messages, while quitSafely still delivers messages that are already due; both end
 * the thread's loop.
 */
package com.selvovel.glxss.common.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * handler 消息子线程
 */
public class AsyncHandler extends Handler {

    private AsyncHandler(Looper looper) {
        super(looper);
    }

    private AsyncHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    /**
     * 自动创建一个子线程 handler
     */
    public static AsyncHandler createHandler() {
        // Every handler created without a name shares this thread name, so threads can be told
        // apart only when a name is passed in.
        return createHandler("HandlerThreadHandler");
    }

    /**
     * 自动创建一个子线程 handler
     */
    public static AsyncHandler createHandler(String threadName) {
        HandlerThread mHandlerThread = new HandlerThread(threadName);
        mHandlerThread.start();
        return new AsyncHandler(mHandlerThread.getLooper());
    }

    /**
     * 自动关闭 looper
     */
    public static void quit(Handler mHandler) {
        // The static forms accept any Handler and do nothing when it or its looper is null.
        if (null != mHandler && null != mHandler.getLooper()) {
            mHandler.getLooper().quit();
        }
    }

    /**
     * 安全关闭looper
     */
    public static void quitSafely(Handler mHandler) {
        if (null != mHandler && null != mHandler.getLooper()) {
            mHandler.getLooper().quitSafely();
        }
    }

    /**
     * 自动关闭 looper
     */
    public void quit() {
        if (null != getLooper()) {
            getLooper().quit();
        }
    }

    /**
     * 安全关闭looper
     */
    public void quitSafely() {
        if (null != getLooper()) {
            getLooper().quitSafely();
        }
    }

    /**
     * 自动创建一个子线程 handler
     */
    public static AsyncHandler createHandler(Callback callback) {
        // This uses the same default thread name as the unnamed factory above.
        return createHandler("HandlerThreadHandler", callback);
    }

    /**
     * 自动创建一个子线程 handler
     */
    public static AsyncHandler createHandler(String threadName, Callback callback) {
        HandlerThread mHandlerThread = new HandlerThread(threadName);
        mHandlerThread.start();
        return new AsyncHandler(mHandlerThread.getLooper(), callback);
    }
}
