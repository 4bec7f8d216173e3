/*
 * Mirrors a virtual display to the glasses. startTransfer creates an ImageReader and a
 * presentation VirtualDisplay that renders into it, and each new image arrives on this task's
 * looper. processImage copies it twice: a tightly packed copy to the registered
 * DisplayFrameManager, and the whole plane into a direct buffer queued for the TransferDisplay
 * thread, which passes it to lcd.transferScreen and returns it to the pool. A read-write lock
 * keeps the reader from being closed while an image is processed, and the stopped flag cuts off
 * callbacks and queuing once the display is released.
 */
package com.selvovel.glass3.core.lcd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import com.selvovel.glass3.library.lcd.LCD;
import com.selvovel.glxss.common.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DisplayOverlayTask extends BaseDisplayTask {

    private static final String LOG_TAG = DisplayOverlayTask.class.getSimpleName();
    private DisplayManager displayManager;
    private int width;
    private int height;
    private int densityDpi;
    private VirtualDisplay virtualDisplay;
    private volatile ImageReader imageReader;
    private byte[] frameBuffer;
    private int displayId;
    private LCD lcd;
    private byte[] overlayBuffer;
    /**
     * Spare direct buffers, at most two, refilled by the transfer thread after each transfer.
     */
    ArrayBlockingQueue<ByteBuffer> bufferPool = new ArrayBlockingQueue<>(2);
    /**
     * Set when the display is released; image callbacks and offerBuffer check it.
     */
    private boolean stopped = false;
    Thread transferThread = null;
    private Handler handler;

    private static class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        DisplayOverlayTask owner;

        public ImageAvailableListener(DisplayOverlayTask owner) {
            this.owner = owner;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Images that arrive after the stop, or before the reader and display both exist, are
            // ignored.
            if (owner == null || owner.stopped || !owner.isRunning()) {
                return;
            }
            owner.processImages(reader);
        }
    }

    /**
     * Fair lock: processImages takes the read side and closeImageReader the write side, so closing
     * waits for an image in progress.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    public DisplayOverlayTask(int displayId, LCD lcd, int width, int height, int densityDpi) {
        super(LOG_TAG);
        this.displayId = displayId;
        this.lcd = lcd;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // bound to this task's thread.
        start();
        handler = new Handler(getLooper());
    }

    /**
     * 图片拉取是否正在进行
     */
    public synchronized boolean isRunning() {
        // True while the reader and display both exist and startTransfer has set displayManager.
        return imageReader != null && virtualDisplay != null && displayManager != null;
    }

    /**
     * 启动拉取图片的任务
     *
     * @return 返回虚拟屏ID
     */
    public synchronized int startTransfer(Context context) {
        displayManager = (DisplayManager) context.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
        return startDisplay();
    }

    /**
     * 停止拉取图片的任务
     *
     * @return 返回虚拟屏ID
     */
    public synchronized int stopTransfer() {
        return releaseDisplay();
    }

    private void closeImageReader() {
        // Unlocked fast path; the null check is repeated under the write lock because both
        // onStopped and releaseDisplay can close the reader.
        if (imageReader == null) {
            return;
        }
        try {
            writeLock.lock();
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    private int releaseDisplay() {
        // Order matters: frames stop going to the frame manager, stopped blocks new callbacks and
        // queuing, and closing under the write lock waits for any image being copied before the
        // display is released.
        unregisterFrameCallback();

        stopped = true;

        closeImageReader();

        int id = -1;

        if (virtualDisplay != null) {
            id = virtualDisplay.getDisplay().getDisplayId();
            virtualDisplay.release();
            virtualDisplay = null;
        }

        // Interrupting makes the transfer thread's blocking take() throw, which ends its loop.
        if (transferThread != null && !transferThread.isInterrupted()) {
            transferThread.interrupt();
            transferThread = null;
        }
        return id;
    }

    /**
     * Static, so all instances share one two-slot transfer queue.
     */
    static ArrayBlockingQueue<ByteBuffer> transferQueue = new ArrayBlockingQueue(2);

    @SuppressLint("WrongConstant")
    private int startDisplay() {
        try {
            // Any earlier reader and queued buffers are dropped before a new session starts.
            closeImageReader();
            transferQueue.clear();
            bufferPool.clear();
            transferThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isInterrupted()) {

                        ByteBuffer buffer;
                        try {
                            buffer = transferQueue.take();
                        } catch (InterruptedException ex) {
                            break;
                        }
                        try {

                            if (lcd != null && !stopped && isRunning()) {
                                lcd.transferScreen(3, width, height, buffer);
                                bufferPool.offer(buffer);
                            }

                        } catch (Exception ex) {
                            LogUtil.e(LOG_TAG, ex);
                            // Any exception from the transfer ends the thread rather than
                            // retrying.
                            break;
                        }
                    }
                    if (handler != null) {
                        // When the transfer thread ends it quits this task's looper, so image and
                        // display callbacks stop with it; quitSafely still delivers messages that
                        // are already due.
                        handler.getLooper().quitSafely();
                        handler = null;
                    }
                    transferQueue.clear();
                    bufferPool.clear();
                }
            }, "TransferDisplay");
            transferThread.start();


            try {
                writeLock.lock();
                // RGBA_8888 with up to two images held at once; the listener runs on this task's
                // handler.
                imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                ImageAvailableListener imageAvailableListener = new ImageAvailableListener(this);
                imageReader.setOnImageAvailableListener(imageAvailableListener, handler);
            } finally {
                writeLock.unlock();
            }

            // The display renders straight into the reader's surface; its callbacks also run on
            // the handler.
            virtualDisplay = displayManager.createVirtualDisplay(LOG_TAG + displayId, width, height,
                    densityDpi, imageReader.getSurface(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                    new VirtualDisplay.Callback() {
                        @Override
                        public void onPaused() {

                        }

                        @Override
                        public void onResumed() {

                        }

                        @Override
                        public void onStopped() {
                            // If the system stops the display, the reader is closed, which makes
                            // isRunning false.
                            closeImageReader();
                        }
                    }, handler);

        } catch (Exception ex) {
            LogUtil.e(LOG_TAG, "DisplayOverlayException", ex);
            // On any failure everything created so far is torn down and -1 is returned.
            releaseDisplay();
        }

        return virtualDisplay != null ? virtualDisplay.getDisplay().getDisplayId() : -1;
    }

    private void processImages(ImageReader reader) {
        try {
            readLock.lock();
            if (reader != null) {
                try {
                    // Up to getMaxImages passes, two here; acquireLatestImage drops older pending
                    // images and returns null when none is pending, and errors are swallowed so
                    // the listener returns normally.
                    for (int i = 0; i < reader.getMaxImages(); i++) {
                        Image image = null;
                        try {
                            image = reader.acquireLatestImage();
                            if (image != null) {
                                processImage(image);
                            }
                        } finally {
                            if (image != null) {
                                // Closing each image returns its slot to the reader; acquiring
                                // more than maxImages open images fails.
                                image.close();
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        } finally {
            readLock.unlock();
        }
    }

    private void processImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        ByteBuffer byteBuffer = planes[0].getBuffer();

        DisplayFrameManager displayFrameManager = (DisplayFrameManager) getFrameCallback();
        if (displayFrameManager != null && displayFrameManager.isFrameCallbackReady()) {
            if (frameBuffer == null) {
                // Allocated once from the first image's size, four bytes per pixel; for example
                // 1280 by 720 gives 3,686,400 bytes.
                frameBuffer = new byte[width * height * 4];
            }

            ((Buffer) byteBuffer).clear();
            // Copied row by row, so any row padding of the plane is left out.
            int rowStride = planes[0].getRowStride();
            for (int row = 0; row < height; row++) {
                ((Buffer) byteBuffer).position(row * rowStride);
                byteBuffer.get(frameBuffer, row * width * 4, width * 4);
            }

            // A clone is handed over because frameBuffer is overwritten by the next image while
            // the copy may still sit in the manager's queue.
            displayFrameManager.onFrame(frameBuffer.clone());
        }

        if (lcd != null) {
            ((Buffer) byteBuffer).clear();

            // After clear, remaining is the full plane including any row padding; for example a
            // row stride of 5,184 bytes over 720 rows gives 3,732,480 bytes.
            int capacity = byteBuffer.remaining();

            // The staging array is reused while the plane size stays the same.
            if (overlayBuffer == null || overlayBuffer.length != byteBuffer.remaining()) {
                overlayBuffer = new byte[capacity];
            }

            // Uses a pooled buffer when one is free; a new buffer joins the pool only after its
            // transfer.
            ByteBuffer buffer = bufferPool.poll();
            if (buffer == null) {
                buffer = ByteBuffer.allocateDirect(capacity);
            }
            ((Buffer) buffer).clear();

            // The plane is copied through the heap array into the direct buffer.
            byteBuffer.get(overlayBuffer);
            buffer.put(overlayBuffer);

            offerBuffer(buffer);
        }
    }

    void offerBuffer(ByteBuffer buffer) {
        if (!stopped && isRunning()) {
            // offer drops the buffer when both queue slots are taken, so a slow transfer skips
            // frames instead of stalling the image callback.
            transferQueue.offer(buffer);
        }
    }
}
