/*
 * Worker thread that moves display frames into shared memory for a consumer. Producers call
 * onFrame, which queues frames in a two-slot queue; the run loop takes them, writes each into the
 * current SharedMemoryController and calls onFrameAvailable. setDisplayFrameCallback with a
 * consumer creates new shared memory and hands over its descriptor; with null it queues an empty
 * array that the loop treats as a detach marker. One lock guards the callback, memory and running
 * flag, and a monitor object wakes the loop whenever they change.
 */
package com.selvovel.glass3.core.lcd;

import android.content.Context;
import android.os.RemoteException;

import com.selvovel.glxss.common.memory.SharedMemoryController;
import com.selvovel.glxss.common.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class DisplayFrameManager extends Thread implements Runnable, IFrameCallback {

    private SharedMemoryController sharedMemory;
    private IDisplayFrameAvailable frameAvailableCallback;
    private Context context;
    /**
     * Static, so each shared memory region gets a distinct name across all instances in the
     * process.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private int width;
    private int height;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Holds at most two frames; offer drops a frame when both slots are full instead of blocking
     * the producer.
     */
    private ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue(2);
    private Object monitor = new Object();
    private boolean running = false;

    public DisplayFrameManager(Context context) {
        try {
            this.context = context.getApplicationContext();
        } catch (Exception ex) {
        }
    }

    /**
     * 停止引擎
     */
    public void destroyEngine(){
        // While running, the detach marker also wakes a run loop blocked in take().
        if(isRunning()){
            setDisplayFrameCallback(null, width, height);
        }
        lock.lock();
        try {
            running = false;
        }finally {
            lock.unlock();
        }
        // Wakes a loop that is waiting for a consumer, so it sees that running is false and ends.
        synchronized (monitor){
            monitor.notify();
        }
    }

    /**
     * 帧可获取
     * @return 是否可以开始获取帧
     */
    public boolean isFrameCallbackReady(){
        lock.lock();
        try{
            return frameAvailableCallback != null;
        }finally {
            lock.unlock();
        }

    }

    public boolean isRunning(){
        lock.lock();
        try{
            return running;
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void onFrame(byte[] data) {
        // Unlocked early exit; the check is repeated under the lock before queuing.
        if(frameAvailableCallback == null){
            return;
        }
        lock.lock();
        try{
            if(frameAvailableCallback != null){
                frameQueue.offer(data);
            }
        }finally {
            lock.unlock();
        }
        synchronized (monitor){
            monitor.notify();
        }
    }

    @Override
    public void run() {

        while(isRunning()){
            if(frameAvailableCallback == null){
                try {
                    LogUtil.d("Waiting for Overlay data...");
                    synchronized (monitor){
                        frameQueue.clear();
                        // Checked again while holding the monitor, so a notify sent after the
                        // outer check cannot be missed before wait().
                        if(isRunning() && frameAvailableCallback == null){
                            monitor.wait();
                        }
                    }

                } catch (InterruptedException ex) {
                    break;
                }
            }
            if(frameAvailableCallback == null){
                continue;
            }
            SharedMemoryController memory;
            lock.lock();
            try {
                // Snapshot of the memory in use before taking a frame, compared later to tell
                // whether a new consumer replaced it in the meantime.
                memory = sharedMemory;
            } finally {
                lock.unlock();
            }
            byte[] frame;
            try {
                frame = frameQueue.take();
            }
            catch (InterruptedException ex){
                break;
            }
            // Empty array is the detach marker. Example: if a new consumer attached after the
            // snapshot, sharedMemory differs, so the new callback is kept and only the old memory
            // in the snapshot is closed.
            if(frame != null && frame.length == 0){
                lock.lock();
                try {
                    if(sharedMemory == memory){
                        frameAvailableCallback = null;
                    }
                } finally {
                    lock.unlock();
                }
                if(memory != null) {
                    memory.close();
                }
                continue;
            }

            try {
                // On an IOException the frame is dropped and the consumer is not notified.
                if(sharedMemory != null) {
                    sharedMemory.write(frame, 0, 0, frame.length);
                }
            } catch (IOException ex) {

                continue;
            }

            lock.lock();
            try{
                // The consumer is notified only while running; any exception it throws is
                // swallowed so the loop keeps going.
                if(isRunning()) {
                    if(frameAvailableCallback != null){
                        frameAvailableCallback.onFrameAvailable();
                    }
                }
            }catch (Exception ex){
            } finally {
                lock.unlock();
            }
        }

        // After the loop ends, the consumer is dropped and the memory closed.
        if(frameAvailableCallback != null){
            frameAvailableCallback = null;
        }
        if(sharedMemory != null) {
            sharedMemory.close();
        }
        frameQueue.clear();
        LogUtil.d("*****Display拉取数据结束*******");
    }

    public void setDisplayFrameCallback(IDisplayFrameAvailable displayFrameCallback, final int screenWidth, final int screenHeight) {
        // Detaching clears queued frames, so the marker is the next item the loop takes.
        if (displayFrameCallback == null) {
            lock.lock();
            try {
                frameQueue.clear();
                frameQueue.offer(new byte[0]);
            } finally {
                lock.unlock();
            }
            synchronized (monitor){
                monitor.notify();
            }
            return;
        }


        lock.lock();
        this.width = screenWidth;
        this.height = screenHeight;
        try {
            // Four bytes per pixel; for example 640 by 400 gives 1,024,000 bytes.
            int size = screenWidth * screenHeight * 4;
            SharedMemoryController old = sharedMemory;

            try {
                sharedMemory = new SharedMemoryController(context, "DisplayFrame" + sequence.incrementAndGet(), size);

            } catch (Exception ex) {
                // If the memory cannot be created, the previous consumer and memory stay as they
                // were.
                return;
            }

            // A detach marker still queued is dropped below, so the memory it would close is closed
            // here.
            byte[] pending = frameQueue.peek();
            if (pending != null && pending.length == 0 && old != null) {
                old.close();
            }
            // Queued frames are dropped, so none made before this switch is written into the new
            // memory.
            frameQueue.clear();
            frameAvailableCallback = displayFrameCallback;

            try {
                // A RemoteException here is only logged; the consumer stays attached.
                displayFrameCallback.onFrameCreated(sharedMemory.getSharedMemoryDescriptor(), size);
            } catch (RemoteException ex) {
                LogUtil.e("", ex);
            }
        } finally {
            lock.unlock();
        }
        synchronized (monitor){
            monitor.notify();
        }
    }

    /**
     * 开启引擎
     */
    public void startEngine() {
        // running must be true before start(), or run() would exit at once; Thread.start throws
        // IllegalThreadStateException if startEngine is called twice.
        lock.lock();
        try{
            running = true;
        }finally {
            lock.unlock();
        }
        start();
    }
}
