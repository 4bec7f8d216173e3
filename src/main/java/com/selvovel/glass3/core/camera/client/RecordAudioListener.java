package com.selvovel.glass3.core.camera.client;

/** Receives the audio recorded with a video, as PCM chunks. */
public interface RecordAudioListener {
    void onAudioDataAvailable(byte[] data);
}
