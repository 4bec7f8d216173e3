/*
 * Acts as a one-shot frame callback for taking a picture. The first frame delivered to onFrame is
 * copied into frameData, the server's captureInProgress flag is cleared, and two tasks are handed
 * to CameraServer.executor. ResetFrameCallbackTask restores the regular frame callbacks, and
 * SaveJpegTask encodes frameData as a JPEG using width, height, outputFile and mediaPath. Both
 * tasks read their inputs from this object, so its fields act as their shared state.
 */
package com.selvovel.glass3.core.camera;

import com.selvovel.glass3.library.camera.IFrameCallback;

import java.io.File;
import java.nio.ByteBuffer;

class TakePictureCallback implements IFrameCallback {
    final CameraServer.CameraThread cameraThread;
    byte[] frameData;
    final int height;
    final String mediaPath;
    final File outputFile;
    /**
     * Set on the first frame. Frames that arrive before the reset task replaces this callback are
     * ignored.
     */
    private boolean received = false;
    private Runnable saveTask;
    final int width;

    TakePictureCallback(CameraServer.CameraThread cameraThread, int width, int height, File outputFile, String mediaPath) {
        this.frameData = null;
        this.cameraThread = cameraThread;
        // Built once here with this as its source, then queued from onFrame.
        this.saveTask = new SaveJpegTask(this);
        this.width = width;
        this.height = height;
        this.outputFile = outputFile;
        this.mediaPath = mediaPath;
        this.frameData = null;
    }

    @Override // com.selvovel.glass3.library.camera.IFrameCallback
    public void onFrame(ByteBuffer frame) {
        if (!this.received) {
            this.received = true;
            // Copies from the buffer's position to its limit and advances the position. The copy
            // gives SaveJpegTask its own bytes, independent of the frame buffer.
            this.frameData = new byte[frame.remaining()];
            frame.get(this.frameData);
            // The camera thread may have no server. In that case the flag is simply not touched.
            if (this.cameraThread.server != null) {
                this.cameraThread.server.captureInProgress = false;
            }
            // Both jobs go to the executor, so onFrame returns without doing the JPEG encoding
            // itself.
            CameraServer.executor.execute("ResetFrameCallback", new ResetFrameCallbackTask(this));
            CameraServer.executor.execute("handleTakePictureSaveFile", this.saveTask);
        }
    }
}
