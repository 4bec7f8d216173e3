/*
 * Wraps a native video-stabilization engine loaded from the selvovel_UVCCamera library. init
 * prepares it for one frame size, and start and stop set a running flag that a ReentrantLock
 * guards in stop and isRunning. Detect2 and asyncDetect do nothing unless that flag is set.
 * asyncDetect forwards only frames whose length matches a YUV420 buffer of the initialized size,
 * while output surfaces and the stabilized-frame callback go straight to native code. destroy
 * refuses to run while detection is running.
 */
package com.selvovel.glass3.library.camera;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.locks.ReentrantLock;

public class VideoStab {
    private static final String logTag = "VideoStab";

    /**
     * Set by the static loader; a failed load is swallowed here and surfaces instead as the
     * constructor's RuntimeException.
     */
    private static boolean libraryLoaded;
    static {
        try {
            System.loadLibrary("selvovel_UVCCamera");
            libraryLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
        }
    }


    private int width;
    private int height;
    ReentrantLock lock;
    private boolean initialized;
    private boolean running;


    /**
     * Fails fast when the native library is missing, so a constructed object always has it loaded.
     */
    public VideoStab() throws RuntimeException {
        if (!libraryLoaded)
            throw new RuntimeException("Couldn't loaded libyuvto.so or libvideoStab.so");

        lock = new ReentrantLock();
        initialized = false;
        running = false;
    }

    public native double Detect(Bitmap mainFrame, Bitmap subFrame, int imageReduction);

    public double Detect2(byte[] data) {
        if (!libraryLoaded) {
            Log.w(logTag, "No loaded libyuvto.so or libvideoStab.so");
            return 0;
        }
        lock.lock();
        try {
            if (running == false) {
                return 0;
            }
        }catch (Exception e){
        }finally {
            lock.unlock();
        }
        // detection itself runs outside the lock
        return nDetect2(data);
    }

    /**
     * @param assetManager
     * @param width
     * @param height
     * @return 0: Everything is OK.
     * !0：Something is wrong.
     */
    public int init(AssetManager assetManager, int width, int height) {
        lock.lock();
        try {
            // Only an exception yields -1: if nInit returns false the method still returns 0, and
            // start then returns -1 because initialized is false.
            initialized = nInit(assetManager, width, height);
            // Stored for asyncDetect's frame-length check.
            this.width = width;
            this.height = height;
        }catch (Exception e){
            return -1;
        }finally {
            lock.unlock();
        }
        return 0;
    }

    public int start() {
        // Returns 0 whenever initialized, even if nStart returns nonzero and running stays false;
        // while running, repeated calls skip nStart.
        if (initialized) {
            if (running == false) {
                running = (0 == nStart());
            }
            return 0;
        }
        return -1;
    }

    public void stop() {
        if (isRunning()) {
            lock.lock();
            try {
                // A 0 from nStop clears running; any other result leaves it set.
                running = (0 != nStop());
            } finally {
                lock.unlock();
            }
        }
    }

    public boolean destroy() throws IllegalStateException {
        // initialized is cleared before nDestroy, so start returns -1 until init is called again.
        if (isRunning()) {
            throw new IllegalStateException("Firstly, call stop() to stop detection!");
        }
        initialized = false;
        return nDestroy();
    }

    public boolean isRunning() {
        lock.lock();
        try {
            return running;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Passed straight to native code without checking initialized or running.
     */
    public void addSurface(Surface surface) {
        nAddSurface(surface);
    }

    public void setStabilizeFrameCallback(IStabilizeFrameCallback callback) {
        nRegisterStabilizeFrameCallback(callback);
    }

    public void asyncDetect(byte[] data) {
        if (!isRunning()) {
            Log.w(logTag, "No running.");
            return;
        }
        // YUV420 frame size
        if (data != null && data.length == 3 * width * height / 2) {
            nAsyncDetect3(data);
        }
    }

    private native boolean nInit(AssetManager assetManager, int width, int height);

    private native boolean nDestroy();

    private native double nDetect2(byte[] data);

    private native void nAsyncDetect3(byte[] data);

    private native int nStart();

    private native int nStop();

    private native void nAddSurface(Surface surface);

    private native void nRegisterStabilizeFrameCallback(IStabilizeFrameCallback callback);
}
