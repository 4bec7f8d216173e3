/*
 * Gives access to images stored on the camera through native methods. It returns the last stored
 * image's thermal and visual URLs and notifies a listener of newly stored images.
 */
package com.zentetor.thermalsdk.live.remote;

import com.zentetor.thermalsdk.live.Camera;

/**
 * Remote storage for camera.
 */
@SuppressWarnings({"unused"})
public final class Storage {

    public interface LastStoredImageListener {
        void onLastStoredImage(LastStoredImageRequest request);
    }

    private Camera mCamera;

    private Storage() {
    }

    public native void subscribeLastStoredImage(LastStoredImageListener listener) throws Exception;

    public native void unsubscribeLastStoredImage();

    public native LastStoredImageRequest getLastStoredImage();

    // Returns one Request URL covering the whole image storage.
    public native Request getImagesStorage();
}
