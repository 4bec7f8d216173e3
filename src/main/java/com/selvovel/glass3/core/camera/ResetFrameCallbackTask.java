/*
 * Runs after a picture frame has been captured and restores the camera's regular frame delivery.
 * It first clears the camera's frame callback by passing null, then installs each dispatcher
 * registered on the camera thread again, each with its own pixel format. It is queued by
 * TakePictureCallback.onFrame.
 */
package com.selvovel.glass3.core.camera;

import com.selvovel.glass3.library.camera.IUVCCameraService;

class ResetFrameCallbackTask implements Runnable {
    final TakePictureCallback takePictureCallback;

    ResetFrameCallbackTask(TakePictureCallback takePictureCallback) {
        this.takePictureCallback = takePictureCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            // Any failure is swallowed, so the loop that reinstalls the dispatchers still runs
            // even if clearing the callback throws.
            this.takePictureCallback.cameraThread.camera.setFrameCallback(null, IUVCCameraService.PIXEL_FORMAT_NV21);
        } catch (Exception e) {
        }
        // Walks frameCallbacks by index with size and valueAt. Empty slots are skipped, and each
        // install has its own catch so one failing dispatcher does not stop the rest.
        for (int i = 0; i < this.takePictureCallback.cameraThread.frameCallbacks.size(); i++) {
            CameraServer.CameraThread.FrameDispatcher callback = (CameraServer.CameraThread.FrameDispatcher) this.takePictureCallback.cameraThread.frameCallbacks.valueAt(i);
            if (callback != null) {
                try {
                    this.takePictureCallback.cameraThread.camera.setFrameCallback(callback.getFrameCopier(), callback.pixelFormat);
                } catch (Exception e) {
                }
            }
        }
    }
}
