/*
 * Mirrors a MediaProjection onto a virtual display that draws into an ImageReader, then scales
 * each frame to 640x400 and pushes it to the LCD and, when the frame manager is ready, to that
 * manager. The constructor calls start and builds a handler on the task's looper. startTransfer
 * then creates the reader, its listener and the virtual display, and returns the display id or -1.
 * Frame work runs on that handler under readerLock, and the listener's close takes the same lock,
 * so the reader is not closed in the middle of a frame. stopTransfer stops the projection, waits
 * up to 50 ms for the stop callback to tear things down, and then quits the thread.
 */
package com.selvovel.glass3.core.lcd;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;

import com.selvovel.glass3.library.lcd.LCD;
import com.selvovel.glass3.library.utils.YuvUtils;
import com.selvovel.glxss.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DisplaySyncTask extends BaseDisplayTask {
    private static final String TAG = "DisplaySyncTask";

    private int displayIndex;
    private LCD lcd;

    private int width;
    private int height;
    private int densityDpi;

    private MediaProjection mediaProjection;
    private MediaProjectionCallback projectionCallback;
    /**
     * Volatile because startCapture writes it while holding readerLock, and other threads read it
     * through isRunning.
     */
    private volatile ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    private Handler handler;

    /**
     * Fair lock shared with ImageListener: startCapture holds it while it builds the reader and
     * listener, processImage holds it for a whole frame, and close takes it before closing the
     * reader.
     */
    private final ReentrantLock readerLock = new ReentrantLock(true);
    private ImageListener frameListener;

    /**
     * Id of the last created virtual display. It stays -1 until a display is created and is not
     * reset on stop, so stopTransfer returns the last id.
     */
    private int displayId = -1;

    /**
     * stopSync waits on this monitor and MediaProjectionCallback.onStop notifies it once teardown
     * is done; stopTimeMillis marks when the stop began, for the log line.
     */
    private Object stopMonitor = new Object();
    private long stopTimeMillis = 0;

    public DisplaySyncTask(int displayIndex, LCD lcd, int width, int height, int densityDpi) {
        super(TAG);
        this.displayIndex = displayIndex;
        this.lcd = lcd;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        //Call start inner to create a separate thread
        start();
        //Get a handler that can be used to post to the worker thread
        handler = new Handler(getLooper());
    }

    public synchronized boolean isRunning() {
        // True only while reader, virtual display and projection are all set. onStop nulls the
        // projection and display, so this turns false after a stop even though imageReader stays
        // assigned.
        return this.imageReader != null && this.virtualDisplay != null && this.mediaProjection != null;
    }

    /*
     * Start mirroring the media projection to the Glass's LCD display
     *
     * @return The id of the created virtual display, or -1 on failure
     */
    public synchronized int startTransfer(MediaProjection mediaProjection) {
        // Must be stored before startCapture runs, because startCapture creates the virtual
        // display from it.
        this.mediaProjection = mediaProjection;
        return startCapture();
    }

    public synchronized int stopTransfer() {
        return stopSync();
    }

    private int stopSync() {
        LogUtil.i(TAG, "call stopSyncTransfer");
        stopTimeMillis = System.currentTimeMillis();
        // Stopping the projection fires onStop, which releases the display and reader and then
        // notifies stopMonitor.
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
        }
        synchronized (stopMonitor) {
            try {
                // Bounded wait: if onStop has not notified within 50 ms, teardown goes on anyway,
                // and an interrupt just ends the wait early.
                stopMonitor.wait(50);
            } catch (InterruptedException e) {
            }
        }
        this.quitSafely();
        LogUtil.i(TAG, "release SyncScreen" + (System.currentTimeMillis() - stopTimeMillis));
        return this.displayId;
    }

    @SuppressLint("WrongConstant")
    private int startCapture() {
        this.projectionCallback = new MediaProjectionCallback(this);
        try {
            readerLock.lock();
            try {
                // maxImages is 2, so each acquired image must be closed before the producer can
                // deliver more.
                imageReader = ImageReader.newInstance(width, height, 0x1, 0x2);
                frameListener = new ImageListener(this, lcd, imageReader, readerLock);
                // Callbacks are posted to the task's handler, so processImage runs on the worker
                // thread and not on the caller's thread.
                imageReader.setOnImageAvailableListener(frameListener, handler);
            } finally {
                readerLock.unlock();
            }
            // The display renders straight into the reader's surface, and each new frame fires
            // frameListener.
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG + displayIndex,
                    width,
                    height,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    imageReader.getSurface(),
                    null,
                    null);
            this.mediaProjection.registerCallback(projectionCallback, null);


            // Cached so stopTransfer can still report the id after the display has been released.
            this.displayId = this.virtualDisplay.getDisplay().getDisplayId();

            LogUtil.i(TAG, "created virtual display: " + virtualDisplay);
        } catch (Exception e) {
            LogUtil.e(TAG, "CaptureRecord Thead Exception ", e);
            // A failure at any setup step tears down through the same path as stopTransfer, which
            // includes quitting the thread.
            stopSync();
        }
        // If setup failed before the display existed, or onStop has already released it, this
        // returns -1.
        if (virtualDisplay != null) {
            return virtualDisplay.getDisplay().getDisplayId();
        }
        return -1;
    }


    /**
     * Stop hook that undoes startCapture in this order: unregister itself, drop the projection,
     * release the display, close the listener and its reader, quit the handler's looper, then wake
     * stopSync.
     */
    static class MediaProjectionCallback extends MediaProjection.Callback {

        DisplaySyncTask owner;

        MediaProjectionCallback(DisplaySyncTask that) {
            owner = that;
        }

        @Override
        public void onStop() {
            LogUtil.d(TAG, "MediaProjection.Callback->onStop");
            if (owner == null) {
                return;
            }
            final DisplaySyncTask ref = owner;
            ref.mediaProjection.unregisterCallback(ref.projectionCallback);
            ref.mediaProjection = null;
            if (ref.virtualDisplay != null) {
                ref.virtualDisplay.release();
                ref.virtualDisplay = null;
            }
            if (ref.frameListener != null) {
                ref.frameListener.close();
                ref.frameListener = null;
            }
            if (ref.handler != null) {
                ref.handler.getLooper().quitSafely();
            }
            // Notifying last means stopSync resumes only after teardown. A notify sent before
            // stopSync starts waiting is lost, and stopSync then times out after 50 ms.
            synchronized (ref.stopMonitor) {
                ref.stopMonitor.notify();
            }
        }
    }

    /**
     * Turns each available image into a tightly packed buffer, scales it into a fixed 640x400
     * buffer with 4 bytes per pixel, and hands the result to the frame manager and the LCD.
     */
    private static class ImageListener implements ImageReader.OnImageAvailableListener {

        DisplaySyncTask owner;

        private LCD lcd;
        private ImageReader imageReader;
        ReentrantLock lock;

        public ImageListener(DisplaySyncTask owner, LCD lcd, ImageReader reader, ReentrantLock lock) {
            this.owner = owner;
            this.lcd = lcd;
            this.imageReader = reader;
            this.lock = lock;

            // 640 * 400 * 4 = 1,024,000 bytes, the size of one scaled frame, allocated once and
            // reused for every frame.
            directBuffer = ByteBuffer.allocateDirect(640 * 400 * 4);
        }

        /**
         * Sets closed first so later callbacks return early, then closes the reader under the
         * shared lock; the second null check inside the lock covers a concurrent close.
         */
        private void close() {
            closed = true;
            if (imageReader != null) {
                lock.lock();
                try {
                    if (imageReader != null) {
                        imageReader.close();
                        imageReader = null;
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        private boolean closed = false;
        ByteBuffer directBuffer;
        private ByteBuffer packedBuffer;

        private void processImage(ImageReader reader) {
            // Held for the whole frame so close cannot close the reader while one of its images is
            // in use.
            lock.lock();
            Image image = null;
            try {
                if (reader != null) {
                    // Takes the newest frame and drops older queued ones. Null means nothing new;
                    // the finally block still unlocks.
                    image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    int inWidth = image.getWidth();
                    int inHeight = image.getHeight();
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buf = plane.getBuffer();
                    // Plane rows may carry padding. For width 640 and pixel stride 4, rowBytes is
                    // 2560, while rowStride can be larger, for example 2688.
                    int rowBytes = inWidth * plane.getPixelStride();
                    int rowStride = plane.getRowStride();
                    if (rowStride != rowBytes) {
                        // Copy rows into a tightly packed buffer, dropping the row padding.
                        if (packedBuffer == null || packedBuffer.capacity() < rowBytes * inHeight) {
                            packedBuffer = ByteBuffer.allocateDirect(rowBytes * inHeight);
                        }
                        packedBuffer.clear();
                        for (int row = 0; row < inHeight; row++) {
                            // A duplicate per row lets each row set its own position and limit
                            // without disturbing the plane buffer; with the numbers above, row 1
                            // copies bytes 2688 up to 5248.
                            ByteBuffer src = buf.duplicate();
                            src.position(row * rowStride);
                            src.limit(row * rowStride + rowBytes);
                            packedBuffer.put(src);
                        }
                        // flip sets the limit to the bytes written, so the scaler reads only the
                        // packed rows.
                        packedBuffer.flip();
                        buf = packedBuffer;
                    }

                    directBuffer.clear();
                    // scale the captured frame down to the 640x400 LCD size
                    YuvUtils.nativeARGBScale2(buf, inWidth, inHeight, directBuffer, 640, 400, 3);
                    dispatchFrame(directBuffer);
                }
            } finally {
                if (image != null) {
                    // Returns the image's slot to the reader, which holds only two images.
                    image.close();
                }
                lock.unlock();
            }
        }

        private byte[] frameBuffer;

        private void dispatchFrame(ByteBuffer buffer) {
            if (lcd != null) {
                // The frame manager is optional. Without it, or while it is not ready, the frame
                // still goes to the LCD.
                DisplayFrameManager fmanager = (DisplayFrameManager) owner.getFrameCallback();
                if (fmanager != null) {
                    boolean isReady = fmanager.isFrameCallbackReady();
                    if (isReady) {
                        // Allocated lazily once and reused for every frame; onFrame receives a
                        // copy, since the frame is queued by reference.
                        if (frameBuffer == null) {
                            frameBuffer = new byte[640 * 400 * 4];
                        }
                        // clear resets the position to zero so get copies from the start of the
                        // scaled frame.
                        buffer.clear();
                        buffer.get(frameBuffer);
                        fmanager.onFrame(frameBuffer.clone());
                    }
                }

                // get moved the position to the end, so it is reset again before the LCD reads the
                // same buffer.
                buffer.clear();
                lcd.transferScreen(3, 640, 400, buffer);
            }

        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Once close has run, late callbacks do nothing.
            if (closed)
                return;
            processImage(reader);

        }

        private final ReentrantReadWriteLock frameLock = new ReentrantReadWriteLock();
        private final ArrayBlockingQueue<ByteBuffer> frameQueue = new ArrayBlockingQueue<ByteBuffer>(1);

    }


}
