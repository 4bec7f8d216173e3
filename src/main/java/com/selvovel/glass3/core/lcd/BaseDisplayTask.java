/*
 * Base for display threads built on HandlerThread that hold one optional frame callback, which
 * other threads set, clear and read under a shared ReentrantLock. DisplayOverlayTask reads it for
 * each captured image to decide whether to forward a frame.
 */
package com.selvovel.glass3.core.lcd;

import android.os.HandlerThread;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseDisplayTask extends HandlerThread {

    protected volatile IFrameCallback mFrameCallback;
    ReentrantLock lock = new ReentrantLock();

    public BaseDisplayTask(String name) {
        super(name);
    }

    /**
     * 获取当前任务设置的帧可用回调接口
     */
    IFrameCallback getFrameCallback(){
        lock.lock();
        try {
            return mFrameCallback;
        } finally {
            lock.unlock();
        }
    }

    public void registerFrameCallback(IFrameCallback frameCallback){
        lock.lock();
        try {
            mFrameCallback = frameCallback;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Once cleared, frames from the next image on are no longer forwarded.
     */
    public void unregisterFrameCallback(){
        lock.lock();
        try {
            mFrameCallback = null;
        } finally {
            lock.unlock();
        }

    }

    public BaseDisplayTask(String name, int priority) {
        super(name, priority);
    }
}
