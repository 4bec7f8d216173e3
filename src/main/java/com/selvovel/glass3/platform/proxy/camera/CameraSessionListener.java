/*
 * Callbacks a CameraSession's owner receives for camera lifecycle, resolution changes and errors;
 * ErrorCode's negative values reach onError or are returned by recording and frame-callback calls.
 */
package com.selvovel.glass3.platform.proxy.camera;

public interface CameraSessionListener {

    void onCameraAlreadyConnected(int width, int height, int format);

    void onCameraConnected();

    void onCameraClosed();

    void onCameraOpened();

    void onError(int errorCode);

    void onResolutionChanged(int width, int height, int format);

    class ErrorCode {
        public static final int START_RECODING_ERROR = -1;
        public static final int CAMERA_INIT_ERROR = -2;
        public static final int CAMERA_IS_OPENED = -3;
        public static final int CAMERA_NOT_OPEND = -4;


    }
}
