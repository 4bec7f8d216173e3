package com.selvovel.glass3.core.camera.client;

/** Follows a recording of the camera. */
public interface RecordStatusListener {
    void onCameraRecordPrepared();

    void onCameraRecordPaused();

    void onCameraRecordResume();

    void onCameraRecordStoped();

    void onCameraRecordError(int status);
}
