package com.selvovel.glxss.common.push.encoder.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.selvovel.glxss.common.push.encoder.video.input.Frame;
import com.selvovel.glxss.common.push.encoder.video.utils.FormatVideoEncoder;
import com.selvovel.glxss.common.utils.LogUtil;

import java.nio.ByteBuffer;

/**
 * H.264 encoder: frames come through its input Surface or as NV21 Frames; the encoded stream goes
 * to GetVideoData (SPS and PPS once the format is known, then each access unit).
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private static final String MIME = "video/avc";
    private final GetVideoData getVideoData;
    private MediaCodec codec;
    private Surface inputSurface;
    private MediaFormat format;
    private int colorFormat;
    private int width;
    private int height;
    private volatile boolean running;
    private Thread drainThread;
    private long startNanos;

    public VideoEncoder(GetVideoData getVideoData) {
        this.getVideoData = getVideoData;
    }

    public boolean prepareVideoEncoder(int width, int height, int fps, int bitRate, int rotation,
                                       boolean hardwareRotation, int iFrameInterval, FormatVideoEncoder formatVideoEncoder) {
        this.width = width;
        this.height = height;
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            colorFormat = formatVideoEncoder == FormatVideoEncoder.YUV420Dynamical
                    ? yuvFormat(codec.getCodecInfo().getCapabilitiesForType(MIME))
                    : formatVideoEncoder.getFormatCodec();
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MIME, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            if (hardwareRotation) {
                videoFormat.setInteger(MediaFormat.KEY_ROTATION, rotation);
            }
            codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (formatVideoEncoder == FormatVideoEncoder.SURFACE) {
                inputSurface = codec.createInputSurface();
            }
            format = videoFormat;
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "can't prepare the encoder", e);
            release();
            return false;
        }
    }

    private static int yuvFormat(MediaCodecInfo.CodecCapabilities capabilities) {
        for (int f : capabilities.colorFormats) {
            if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return f;
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /** The encoder's format: the output format (with SPS and PPS) once encoding has begun. */
    public MediaFormat getFormat() {
        return format;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (codec == null || running) {
            return;
        }
        codec.start();
        startNanos = System.nanoTime();
        running = true;
        drainThread = new Thread(this::drain, TAG);
        drainThread.start();
    }

    /** Queues an NV21 frame (YUV input only). */
    public void inputYUVData(Frame frame) {
        if (!running || inputSurface != null) {
            return;
        }
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        byte[] yuv = fromNv21(frame.getBuffer());
        input.clear();
        input.put(yuv, 0, Math.min(yuv.length, input.remaining()));
        codec.queueInputBuffer(index, 0, yuv.length, (System.nanoTime() - startNanos) / 1000, 0);
    }

    /** NV21 (Y, then V/U pairs) to the encoder's planar (I420) or semi-planar (NV12) layout. */
    private byte[] fromNv21(byte[] nv21) {
        int frameSize = width * height;
        byte[] out = new byte[frameSize * 3 / 2];
        System.arraycopy(nv21, 0, out, 0, frameSize);
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int quarter = frameSize / 4;
        for (int i = 0; i < quarter; i++) {
            byte v = nv21[frameSize + 2 * i];
            byte u = nv21[frameSize + 2 * i + 1];
            if (planar) {
                out[frameSize + i] = u;
                out[frameSize + quarter + i] = v;
            } else {
                out[frameSize + 2 * i] = u;
                out[frameSize + 2 * i + 1] = v;
            }
        }
        return out;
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
                format = codec.getOutputFormat();
                getVideoData.onSpsPps(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && output != null) {
                    output.position(info.offset).limit(info.offset + info.size);
                    getVideoData.getVideoData(output, info);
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
        release();
    }

    private void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
