/*
 * Controls a remote LCD service binder identified by serviceId, forwarding switch, backlight,
 * luminance, calibration and port calls and turning remote failures into false, null, -1 or -105.
 * CaptureController starts a whole-screen (mode 0) or view/fragment (mode 1) capture and hands the
 * service a CaptureCallback, which shows the content on the virtual display once the service
 * reports it started. Frame delivery runs separately: a registered CaptureFrameReader copies each
 * frame from shared memory into a two-slot queue, and the dispatch thread started in the
 * constructor passes queued frames to the user callback. The width and height stored by the last
 * createCaptureScreen call are shared by the controller and the reader. release stops the reader,
 * ends the dispatch thread with an empty-array marker, resets the controller and zeroes serviceId,
 * after which every service call returns its failure value.
 */
package com.selvovel.glass3.core.lcd.client;

import android.app.Presentation;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.Display;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvovel.glass3.core.lcd.ICaptureScreenCallbackAIDL;
import com.selvovel.glass3.core.lcd.IDisplayFrameAvailable;
import com.selvovel.glass3.core.lcd.ILCDServiceAIDL;
import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.lcd.LCDInfo;
import com.selvovel.glass3.library.lcd.OledInfo;
import com.selvovel.glxss.common.memory.SharedMemoryController;
import com.selvovel.glxss.common.memory.SharedMemoryDescriptor;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * LCD display controller
 */
public class GlassDisplay implements IGlassDisplay, Runnable {
    private static final String TAG = "GlassDisplay";

    private ILCDServiceAIDL lcdService;
    private int serviceId;
    private CaptureController controller;
    private Thread dispatchThread;
    /**
     * Holds at most two undelivered frames; the reader uses offer, so a new frame is dropped
     * rather than blocking while both slots are full.
     */
    private ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(2);
    private ICaptureDisplayFrameCallback frameCallback;
    private CaptureFrameReader frameReader = null;
    /**
     * Default capture size; every createCaptureScreen call resets to 640x400 before applying any
     * explicit size.
     */
    private int width = 640;
    private int height = 400;

    public GlassDisplay(int serviceId, ILCDServiceAIDL lcdService) {
        this(serviceId, lcdService, null);
    }

    /**
     * The dispatch thread starts at once and blocks in take() until a frame or the empty-array
     * stop marker from release arrives.
     */
    public GlassDisplay(int serviceId, ILCDServiceAIDL lcdService, DisplayStatusListener listener) {
        this.serviceId = serviceId;
        this.lcdService = lcdService;
        // The controller copies serviceId here, so it keeps using the constructor's id even after
        // release zeroes this field.
        this.controller = new CaptureController(this, lcdService);
        dispatchThread = new Thread(this, "DispatcherFrameToUser");
        dispatchThread.start();
    }

    /**
     * An explicit size replaces the default only when it differs from 640x400; for example (ctx,
     * v, 320, 0) stores 320x0, fails the check and throws before any capture starts.
     */
    public void createCaptureScreen(Context context, View view, int width, int height) throws IllegalArgumentException {
        this.width = 640;
        this.height = 400;
        if (width != 640 || height != 400) {
            this.width = width;
            this.height = height;
        }

        if (this.width <= 0 || this.height <= 0)
            throw new IllegalArgumentException("The view's width or height must > 0");

        if (controller != null) {
            controller.startCaptureWithView(context, view, null);
        }
    }

    @Override
    public void createCaptureScreen(Context context, View view, int width, int height, Drawable drawable) throws IllegalArgumentException {
        this.width = 640;
        this.height = 400;
        if (width != 640 || height != 400) {
            this.width = width;
            this.height = height;
        }

        if (this.width <= 0 || this.height <= 0)
            throw new IllegalArgumentException("The view's width or height must > 0");

        if (controller != null) {
            controller.startCaptureWithView(context, view, drawable);
        }
    }

    @Override
    public synchronized void createCaptureScreen(Context context) {
        this.width = 640;
        this.height = 400;
        if (controller != null) {
            controller.startScreenCapture(context);
        }
    }

    @Override
    public synchronized void createCaptureScreen(Context context, View view) {
        this.width = 640;
        this.height = 400;
        if (controller != null) {
            controller.startCaptureWithView(context, view, null);
        }
    }

    /**
     * Casts the given fragment onto the LCD screen.
     *
     * @param context
     * @param fragment
     * @param fragmentManager
     */
    public synchronized void createCaptureScreen(Context context, Fragment fragment, FragmentManager fragmentManager) {
        this.width = 640;
        this.height = 400;
        if (controller != null) {
            controller.startCaptureWithFragment(context, fragment, fragmentManager);
        }
    }

    @Override
    public int getCurrentDisplayMode() {
        if (lcdService == null)
            return -1;
        try {
            return lcdService.getCurrentDisplayMode(serviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public OledInfo getDeviceParaOledCalibration() {
        if (!isServiceAlive())
            return null;
        try {
            OledInfo oledInfo = lcdService.getDeviceParaOledCalibration(serviceId);
            if (oledInfo == null) {
                LogUtil.e("Get OledInfo object is null.");
            }
            return oledInfo;
        } catch (RemoteException e) {
            LogUtil.e(e.getMessage());
        }
        return null;
    }

    @Override
    public LCDInfo getLCDInfo() {
        if (!isServiceAlive())
            return null;
        try {
            return lcdService.getLCDInfo(serviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getServiceId() {
        return serviceId;
    }

    @Override
    public void registerCaptureDisplayFrameCallback(ICaptureDisplayFrameCallback callback) {
        // Clearing first means frames queued for a previous callback are never handed to the new
        // one, even when the early return below is taken.
        frameQueue.clear();

        if (frameCallback == callback)
            return;

        // A null callback clears frameCallback, unregisters remotely and stops the reader.
        if (callback == null) {
            frameCallback = null;
            try {
                if (isServiceAlive()) {
                    lcdService.registerDisplayFrameCallback(serviceId, null);
                }
            } catch (Exception e) {

            } finally {
                if (frameReader != null) {
                    frameReader.stop();
                    frameReader = null;
                }
            }
            return;
        }
        // When the service is not reachable, a non-null callback is not stored, so no frames will
        // be dispatched to it.
        if (isServiceAlive()) {
            frameCallback = callback;

            // Each new callback gets a fresh reader bound to the shared frameQueue; the reader
            // empties the queue in its constructor.
            frameReader = new CaptureFrameReader(frameQueue);
            // The reader reads width*height*4 bytes per frame, so the size must match the active
            // capture; each later capture start updates the size of an existing reader.
            frameReader.setSize(width, height);
            try {
                lcdService.registerDisplayFrameCallback(serviceId, frameReader);
            } catch (RemoteException e) {
                LogUtil.e(TAG, e);
            }
        }
    }

    /**
     * Order matters: the reader stops first so no new frames arrive, then the queue is emptied so
     * the stop marker fits.
     */
    public synchronized void release() {
        if (frameReader != null) {
            frameReader.stop();
            frameReader = null;
        }
        frameQueue.clear();
        //stop frame dispatch
        while (!frameQueue.offer(new byte[0])) {
        }
        if (dispatchThread != null && !dispatchThread.isInterrupted()) {
            // Interrupting also wakes the thread if it is blocked in take(), ending the loop
            // through the InterruptedException branch.
            dispatchThread.interrupt();
            dispatchThread = null;
        }
        if (controller != null) {
            controller.reset();
            controller = null;
        }
        if (isServiceAlive()) {
            try {
                lcdService.release(serviceId);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "release:", e);
            }
        }
        // A zero serviceId makes isServiceAlive false, so every later service call returns its
        // failure value.
        serviceId = 0;
    }

    @Override
    public void run() {
        frameQueue.clear();
        for (; ; ) {
            byte[] data = null;
            try {
                data = frameQueue.take();
                if (data.length == 0) {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
            // Reading the field once into a local keeps a concurrent unregister that sets it to
            // null between the check and the call from causing a NullPointerException.
            ICaptureDisplayFrameCallback callback = frameCallback;
            if (callback != null) {
                // Offset is always 0 and size is the whole array, width*height*4 bytes as set on
                // the reader.
                callback.onFrameAvailable(data, 0, data.length);
            }
        }
        frameQueue.clear();
    }

    @Override
    public boolean setBackLightAuto(boolean enable) {
        if (!isServiceAlive())
            return false;
        try {
            if (lcdService.setBackLightAuto(serviceId, enable) == 0)
                return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setCameraPreviewOnLcdScreen(boolean enable) {
        try {
            if (isServiceAlive()) {
                lcdService.setCameraPreviewOnLcdScreen(serviceId, enable);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int setDeviceParaOledCalibration(int left_pitch, int left_yaw, int right_pitch, int right_yaw) {
        if (!isServiceAlive())
            return -105;
        try {
            return lcdService.setDeviceParaOledCalibration(serviceId, left_pitch, left_yaw, right_pitch, right_yaw);
        } catch (RemoteException e) {
            LogUtil.e(e.getMessage());
        }
        return -1;
    }

    @Override
    public int setDisplayPortNumber(int left_port, int right_port) {
        if (!isServiceAlive())
            return -105;
        try {
            return lcdService.setDisplayPortNumber(serviceId, left_port, right_port);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -105;
    }

    @Override
    public boolean setLuminance(int lum_level) {
        if (!isServiceAlive())
            return false;
        try {
            if (lcdService.setLuminance(serviceId, lum_level) == 0)
                return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same result codes as setDeviceParaOledCalibration: -105 when unreachable, -1 on a remote
     * exception.
     */
    public int setOledCalibration(int left_eye_x, int left_eye_y, int right_eye_x, int right_eye_y) {
        if (!isServiceAlive())
            return -105;
        try {
            return lcdService.setOledCalibration(serviceId, left_eye_x, left_eye_y, right_eye_x, right_eye_y);
        } catch (RemoteException e) {
            LogUtil.e(e.getMessage());
        }
        return -1;
    }

    @Override
    public boolean setSwitch(boolean enable) {
        if (!isServiceAlive())
            return false;
        try {
            if (lcdService.setSwitch(serviceId, enable) == 0)
                return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the service to stop, then dismisses any presentation or fragment; the dismissal runs
     * even when the binder is dead.
     */
    synchronized public void stopCaptureScreen() {
        if (controller != null) {
            controller.stopCapture();
        }
    }

    /**
     * release the callback.
     */
    public void unRegisterCaptureDisplayFrameCallback() {
        // Same steps as registering a null callback, except that the queue is not cleared, so
        // already queued frames are still dispatched and then ignored.
        frameCallback = null;
        try {
            if (isServiceAlive()) {
                lcdService.registerDisplayFrameCallback(serviceId, null);
            }
        } catch (Exception e) {

        } finally {
            if (frameReader != null) {
                frameReader.stop();
                frameReader = null;
            }
        }
    }

    static String getTag() {
        return TAG;
    }

    private boolean isServiceAlive() {
        // The service is usable only with a nonzero id, a non-null proxy and a live binder;
        // release sets the id to 0.
        if (serviceId == 0 || lcdService == null || !lcdService.asBinder().isBinderAlive())
            return false;
        return true;
    }

    /**
     * Binder callback from the service: onFrameCreated supplies the shared memory region, and each
     * onFrameAvailable copies one frame from it into the queue.
     */
    static class CaptureFrameReader extends IDisplayFrameAvailable.Stub {
        ArrayBlockingQueue queue;
        ReentrantLock lock = new ReentrantLock();
        /**
         * Checked without the lock both on entry and again after the shared-memory read, so a stop
         * during a read drops that frame.
         */
        boolean stopped = false;
        SharedMemoryController sharedMemory;
        private int width;
        private int height;

        CaptureFrameReader(ArrayBlockingQueue queue) {
            queue.clear();
            this.queue = queue;
        }

        /**
         * set the bitmap size, width & height.
         *
         * @param width
         * @param height
         */
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        void stop() {
            // A repeated stop returns at once, so the sleep, clear and close run once per reader.
            if (stopped) {
                return;
            }
            lock.lock();
            stopped = true;
            lock.unlock();
            try {
                // The pause before clearing the queue and closing shared memory lets an
                // onFrameAvailable call already past its first stopped check finish its read.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            queue.clear();
            try {
                if (sharedMemory != null) {
                    sharedMemory.close();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFrameAvailable() {
            if (stopped) {
                return;
            }
            // Four bytes per pixel, so the default 640x400 gives 640*400*4 = 1,024,000 bytes per
            // frame.
            int size = width * height * 4;
            byte[] bytes = new byte[size];
            try {
                // If onFrameCreated has not run yet, sharedMemory is null; the exception lands in
                // the catch, which clears the queue and drops the frame.
                sharedMemory.read(bytes, 0, 0, size);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    queue.clear();
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
            try {
                if (stopped) {
                    return;
                }
                if (queue == null) {
                    return;
                }
                // offer returns false and the frame is lost when both queue slots still hold
                // undelivered frames.
                queue.offer(bytes);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFrameCreated(SharedMemoryDescriptor descriptor, int displayMode) {
            // Relies on GodApplicationHolder.sContext, which each capture start method sets from
            // the caller's context when it is still null.
            sharedMemory = SharedMemoryController.openShareMemory(GodApplicationHolder.sContext, descriptor);
        }
    }

    /**
     * Holds the current CaptureCallback and starts and stops captures on the service, copying the
     * display's size before each start.
     */
    private static class CaptureController {
        GlassDisplay display;
        int width;
        int height;
        private ILCDServiceAIDL lcdService;
        private CaptureCallback frameReader;
        private int serviceId;

        private CaptureController(GlassDisplay display, ILCDServiceAIDL lcdService) {
            this.display = display;
            this.serviceId = display.serviceId;
            this.lcdService = lcdService;
        }

        private void startScreenCapture(Context context) {
            //set the global application context for display use
            if (GodApplicationHolder.sContext == null) {
                // Stores the application context, not the given one, for later use by the shared
                // memory and presentation code.
                GodApplicationHolder.sContext = context.getApplicationContext();
            }
            try {
                if (display != null) {
                    width = display.width;
                    height = display.height;
                    // Keeps an already registered reader's frame size in step with the capture
                    // about to start, so its per-frame read matches what the service writes.
                    if (display.frameReader != null) display.frameReader.setSize(width, height);
                }
                if (lcdService != null && lcdService.asBinder().isBinderAlive()) {
                    frameReader = new CaptureCallback(width, height);
                    // mode 0 captures the whole screen
                    lcdService.startCaptureScreen(serviceId, 0, frameReader, width, height);
                }
            } catch (RemoteException e) {
                LogUtil.w(getTag(), e);
            }
        }

        private void startCaptureWithView(Context context, View view, Drawable drawable) {
            if (context == null || view == null) {
                return;
            }
            if (GodApplicationHolder.sContext == null) {
                GodApplicationHolder.sContext = context.getApplicationContext();
            }
            if (lcdService != null && lcdService.asBinder().isBinderAlive()) {
                startViewCapture(view, drawable);
            }
        }

        private void startCaptureWithFragment(Context context, Fragment fragment, FragmentManager fragmentManager) {
            if (context == null || fragment == null) {
                return;
            }
            if (GodApplicationHolder.sContext == null) {
                GodApplicationHolder.sContext = context.getApplicationContext();
            }
            if (lcdService != null && lcdService.asBinder().isBinderAlive()) {
                startFragmentCapture(fragment, fragmentManager);
            }
        }

        private void startViewCapture(View view, Drawable drawable) {
            //clear callback
            releaseCallback();
            if (lcdService == null || !lcdService.asBinder().isBinderAlive()) {
                return;
            }
            try {
                if (display != null) {
                    width = display.width;
                    height = display.height;
                    if (display.frameReader != null) display.frameReader.setSize(width, height);
                }
                frameReader = new CaptureCallback(width, height);
                frameReader.setView(view);
                frameReader.setDrawable(drawable);
                // mode 1 captures a view
                lcdService.startCaptureScreen(serviceId, 1, frameReader, width, height);
            } catch (RemoteException e) {
                LogUtil.w(getTag(), e);
            }
        }

        private void startFragmentCapture(Fragment fragment, FragmentManager fragmentManager) {
            if (lcdService == null || !lcdService.asBinder().isBinderAlive()) {
                return;
            }
            try {
                if (display != null) {
                    width = display.width;
                    height = display.height;
                    if (display.frameReader != null) display.frameReader.setSize(width, height);
                }
                frameReader = new CaptureCallback(width, height);
                // Marks the callback as fragment mode, so onStarted shows the fragment's dialog
                // instead of creating a presentation for a view.
                frameReader.showInFragment(fragment, fragmentManager);
                lcdService.startCaptureScreen(serviceId, 1, frameReader, width, height);
            } catch (Exception e) {
                LogUtil.w(getTag(), e);
            }
        }

        private void releaseCallback() {
            if (frameReader != null) {
                frameReader.dismissAll();
                frameReader = null;
            }
        }

        private void stopCapture() {
            if (lcdService != null && lcdService.asBinder().isBinderAlive()) {
                try {
                    lcdService.stopCaptureScreen(serviceId);
                } catch (RemoteException e) {
                    LogUtil.w(getTag(), e);
                }
            }
            releaseCallback();
        }

        /**
         * Called by release; unlike stopCapture it does not ask the service to stop capturing.
         */
        public void reset() {
            releaseCallback();
            frameReader = null;
        }


        /**
         * Service-side capture callback: in mode 1, onStarted places the view or fragment on the
         * virtual display; onStopped and onError tear it down.
         */
        static class CaptureCallback extends ICaptureScreenCallbackAIDL.Stub {
            int width;
            int height;
            private View view;
            private Presentation presentation;
            private GlxssPresentationFragment fragment;
            private boolean fragmentMode = false;
            private FragmentManager fragmentManager;
            private Drawable drawable;

            public CaptureCallback(int width, int height) {
                this.width = width;
                this.height = height;
            }

            @Override
            protected void finalize() throws Throwable {
                DisplayUtils.destroyPresentation(presentation);
                super.finalize();
            }

            public void showInFragment(Fragment parentFragment, FragmentManager fragmentManager) {
                // A second call is ignored while fragment mode is on; dismissAll turns it off
                // again.
                if (!fragmentMode) {
                    LCDFragment fragmentContainer = new LCDFragment();
                    fragment = fragmentContainer.setFragment(parentFragment);
                    this.fragmentManager = fragmentManager;
                    fragmentMode = true;
                }
            }

            public void dismissAll() {
                DisplayUtils.destroyPresentation(presentation);
                presentation = null;
                if (fragment != null) {
                    // The dialog is dismissed first and then removed in a transaction; the
                    // commitAllowingStateLoss variants also work after the activity's state has
                    // been saved.
                    fragment.dismissAllowingStateLoss();
                }
                if (fragmentManager != null && fragment != null) {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                    fragmentManager = null;
                    fragment = null;
                }
                fragmentMode = false;
            }

            @Override
            public void onError(int serviceId, int mode, int reason) {
                LogUtil.e(getTag(), "onError serviceId = " + serviceId + " displayMode = " + mode
                        + " code = " + reason);
                DisplayUtils.destroyPresentation(presentation);
                drawable = null;
                presentation = null;
            }

            @Override
            public void onPrepare(int serviceId, int mode) {
                LogUtil.d(getTag(), "onPrepare serviceId = " + serviceId
                        + " displayMode = " + mode);
            }

            @Override
            public void onStarted(int serviceId, int mode, int virtualDisplayId) {
                LogUtil.d(getTag(), "onStarted serviceId = " + serviceId + " displayMode = "
                        + mode + " displayId = " + virtualDisplayId);
                // Only mode 1 has content to show; for a mode 0 full-screen capture nothing is
                // created here.
                if (mode == 1) {
                    Display virtualDisplay = DisplayUtils.getVirtualDisplay(GodApplicationHolder.sContext, virtualDisplayId);
                    if (virtualDisplay != null) {
                        if (!fragmentMode) {
                            presentation = DisplayUtils.createPresentation(GodApplicationHolder.sContext, view, virtualDisplay, width, height, drawable);
                            // The view reference is dropped once the presentation holds it, so a
                            // repeated onStarted would pass a null view.
                            view = null;
                            presentation.show();
                        } else if (fragment != null && fragmentManager != null) {
                            fragment.setDisplay(GodApplicationHolder.sContext, virtualDisplay, width, height);
                            fragment.show(fragmentManager, "LCDFragment");
                        }
                    }
                }
            }

            @Override
            public void onStopped(int serviceId, int mode, int virtualDisplayId) {
                LogUtil.d(getTag(), "onStopped serviceId = " + serviceId + " displayMode = "
                        + mode + " displayId = " + virtualDisplayId);
                dismissAll();
            }

            public void setDrawable(Drawable drawable) {
                this.drawable = drawable;
            }

            public void setView(View view) {
                this.view = view;
            }
        }
    }
}
