package com.selvovel.glxss.common.push.encoder.audio;

/** Receives the PCM chunks a MicrophoneManager records. */
public interface GetMicrophoneData {
    void inputPCMData(byte[] buffer, int size, int channel);
}
