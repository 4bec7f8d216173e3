package com.selvovel.glxss.common.push.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.selvovel.glxss.common.utils.LogUtil;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder for 16-bit PCM: the stream goes to GetAacData (its format first, then each
 * frame), stamped by the number of samples put in.
 */
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    private static final String MIME = "audio/mp4a-latm";
    private final GetAacData getAacData;
    private MediaCodec codec;
    private int sampleRate;
    private int channels;
    private long samples;
    private volatile boolean running;
    private Thread drainThread;

    public AudioEncoder(GetAacData getAacData) {
        this.getAacData = getAacData;
    }

    public boolean prepareAudioEncoder(int bitRate, int sampleRate, boolean isStereo, int maxInputSize) {
        this.sampleRate = sampleRate;
        this.channels = isStereo ? 2 : 1;
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "can't prepare the encoder", e);
            if (codec != null) {
                codec.release();
                codec = null;
            }
            return false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (codec == null || running) {
            return;
        }
        codec.start();
        samples = 0;
        running = true;
        drainThread = new Thread(this::drain, TAG);
        drainThread.start();
    }

    /** Queues size bytes of PCM with channel channels. */
    public void inputPCMData(byte[] buffer, int size, int channel) {
        if (!running) {
            return;
        }
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        int length = Math.min(size, input.remaining());
        input.put(buffer, 0, length);
        long ptsUs = samples * 1000000L / sampleRate;
        samples += length / (2 * Math.max(1, channel));
        codec.queueInputBuffer(index, 0, length, ptsUs, 0);
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(info, 10000);
            } catch (IllegalStateException e) {
                break;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                getAacData.onAudioFormat(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && output != null) {
                    output.position(info.offset).limit(info.offset + info.size);
                    getAacData.getAacData(output, info);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    public synchronized void stop() {
        running = false;
        if (drainThread != null) {
            try {
                drainThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            drainThread = null;
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            codec = null;
        }
    }
}
