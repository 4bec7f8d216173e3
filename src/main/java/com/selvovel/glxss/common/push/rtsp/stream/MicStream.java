package com.selvovel.glxss.common.push.rtsp.stream;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.selvovel.glxss.common.push.encoder.audio.AudioEncoder;
import com.selvovel.glxss.common.push.encoder.audio.GetAacData;
import com.selvovel.glxss.common.push.encoder.audio.GetMicrophoneData;
import com.selvovel.glxss.common.push.encoder.audio.MicrophoneManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The audio of an RTSP stream: the microphone, AAC-encoded, to the callback. */
public class MicStream implements GetMicrophoneData, GetAacData {
    private static final int BIT_RATE = 64000;
    private final int sampleRate;
    private final int channel;
    private final onStreamDataCallback callback;
    private MicrophoneManager microphone;
    private AudioEncoder encoder;

    public MicStream(int sampleRate, int channel, onStreamDataCallback callback) {
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.callback = callback;
    }

    public void start() throws IOException {
        microphone = new MicrophoneManager(this);
        microphone.createMicrophone(sampleRate, channel == 2, false, false);
        if (!microphone.isCreated()) {
            throw new IOException("can't open the microphone");
        }
        encoder = new AudioEncoder(this);
        if (!encoder.prepareAudioEncoder(BIT_RATE, sampleRate, channel == 2, microphone.getMaxInputSize())) {
            microphone.stop();
            throw new IOException("can't encode AAC at " + sampleRate + " Hz");
        }
        encoder.start();
        microphone.start();
        callback.onAudioStarted();
    }

    public void stop() {
        if (microphone != null) {
            microphone.stop();
        }
        if (encoder != null) {
            encoder.stop();
        }
    }

    @Override
    public void inputPCMData(byte[] buffer, int size, int channel) {
        encoder.inputPCMData(buffer, size, channel);
    }

    @Override
    public void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        callback.onAACData(aacBuffer, info);
    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {
    }
}
