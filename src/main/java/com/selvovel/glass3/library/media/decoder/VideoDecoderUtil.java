package com.selvovel.glass3.library.media.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.selvovel.glxss.common.utils.LogUtil;
import com.selvovel.glxss.common.utils.TimestampClock;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Feeds H.264 ("video/avc") frames to a hardware decoder that renders onto the given Surface;
 * startCodec must run before onFrame.
 */
public class VideoDecoderUtil {

    public static final String TAG = VideoDecoderUtil.class.getSimpleName();

    private Surface surface;
    private MediaCodec codec;
    private int width;
    private int height;
    private TimestampClock clock;

    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoDecoderUtil(SurfaceHolder holder) {
        // Width and height come from the holder's current surface frame, so a surface not yet laid
        // out gives its size at this moment.
        this(holder, holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
    }

    public VideoDecoderUtil(SurfaceHolder holder, int width, int height) {
        surface = holder.getSurface();
        this.width = width;
        this.height = height;
    }

    public VideoDecoderUtil(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    private void initDecoder() {
        // Only REGULAR_CODECS are searched; findDecoderForFormat returns null when no decoder
        // matches this size.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        String decoderName = codecList.findDecoderForFormat(format);
        LogUtil.w(TAG, "Decoder name = " + decoderName);
        try {
            codec = MediaCodec.createByCodecName(decoderName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when createByCodecName threw, since the exception is only printed; codec can
        // then be null here.
        codec.configure(format, surface, null, 0);
        codec.start();
    }

    public boolean onFrame(byte[] buffer, int offset, int length) {
        // Ready output is returned first so the decoder can free input buffers.
        drainOutput();
        // A timeout of -1 blocks until an input buffer is free, so this call can stall the
        // caller's thread.
        int inBufferIndex = codec.dequeueInputBuffer(-1L);
        if (inBufferIndex >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffer(inBufferIndex);
            //clear ByteBuffer
            inputBuffer.clear();
            //put the data and length into ByteBuffer
            inputBuffer.put(buffer, offset, length);
            //push to decoder to decode
            codec.queueInputBuffer(inBufferIndex, 0, length, clock.currentTimeMillis(), 0);
        }

        drainOutput();
        // Always true, whether or not a buffer was queued or drained.
        return true;
    }

    private void drainOutput() {
        // A timeout of 0 polls without waiting; every ready output buffer is drained and
        // format-change codes are skipped until try-again is returned.
        while (true) {
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0) {
                // Renders to the surface only when one was given; otherwise the buffer is just
                // returned to the codec.
                codec.releaseOutputBuffer(outputBufferIndex, this.surface != null);
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
        }
    }

    public void startCodec() {
        clock = new TimestampClock();
        initDecoder();
    }

    public void stopCodec() {
        try {
            // stop and release each check for null so stopCodec may be called before startCodec or
            // twice.
            if(codec != null){
                codec.stop();
            }
            if (codec != null) {
               codec.release();
            }
            codec = null;
        } catch (Exception e) {
            e.printStackTrace();
            // codec is cleared even on failure so a later startCodec builds a fresh decoder.
            codec = null;
        }
    }
}
