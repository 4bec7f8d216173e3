// Stand-in for the UVCCamera library's com.serenegiant.usb.common.MP4Recorder (no registry serves that USB
// camera library): a recorder of raw camera frames and its listener. Nothing here records: frames are dropped.
package com.serenegiant.usb.common;

public class MP4Recorder {

    public interface OnMP4EncodeResultListener {
        void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type);

        void onStartRecording();

        void onStopRecording(String path);

        void onSplitVideo(String filePath, int index);
    }

    public void setRawYuv(byte[] yuv, int width, int height) {
    }
}
