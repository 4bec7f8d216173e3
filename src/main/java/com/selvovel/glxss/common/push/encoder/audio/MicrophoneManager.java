package com.selvovel.glxss.common.push.encoder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.selvovel.glxss.common.utils.LogUtil;

/**
 * Records 16-bit PCM from the microphone on its own thread and hands each chunk on.
 */
public class MicrophoneManager {
    private static final String TAG = "MicrophoneManager";
    private final GetMicrophoneData getMicrophoneData;
    private AudioRecord audioRecord;
    private int bufferSize;
    private int channels;
    private volatile boolean running;
    private Thread thread;

    public MicrophoneManager(GetMicrophoneData getMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData;
    }

    public void createMicrophone(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        channels = isStereo ? 2 : 1;
        int channelConfig = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT));
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (echoCanceler && AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(audioRecord.getAudioSessionId()).setEnabled(true);
            }
            if (noiseSuppressor && NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(audioRecord.getAudioSessionId()).setEnabled(true);
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "can't create the microphone", e);
            audioRecord = null;
        }
    }

    public boolean isCreated() {
        return audioRecord != null;
    }

    public int getMaxInputSize() {
        return bufferSize;
    }

    public synchronized void start() {
        if (audioRecord == null || running) {
            return;
        }
        audioRecord.startRecording();
        running = true;
        thread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (running) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    getMicrophoneData.inputPCMData(buffer, read, channels);
                }
            }
        }, TAG);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
