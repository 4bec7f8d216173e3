// Stand-in for the UVCCamera library's com.serenegiant.usb.common.AbstractUVCCameraHandler (no registry
// serves that USB camera library): the listener types of a USB camera and the app-wide encoder listener.
package com.serenegiant.usb.common;

import android.graphics.Bitmap;

public abstract class AbstractUVCCameraHandler {

    /** Receives the encoded frames and the finished recordings of the camera that records. */
    public static OnEncodeResultListener mListener;

    public interface OnEncodeResultListener {
        void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type);

        void onRecordResult(String videoPath);
    }

    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    public interface OnCaptureListener {
        void onCaptureResult(String path);

        void onCaptureFailed(int errorCode, String message);
    }

    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] yuv, int width, int height);

        void onPreviewResultOnSecondScreen(byte[] yuv, int width, int height);

        void onImagePreviewResult(Bitmap bitmap, double temperature, boolean shouldRotate);

        void onImagePreviewResult(byte[] yuv, int width, int height, double temperature);

        void onPreviewFrameDecodeFail(int count);
    }

    public interface OnUVCCameraEventListener {
        void onOpening(int width, int height);

        void onOpened(int width, int height);

        void onClosed(int reason);
    }
}
