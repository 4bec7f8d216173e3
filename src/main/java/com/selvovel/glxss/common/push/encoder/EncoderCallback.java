/*
 * Declares the callbacks through which an encoder reports a MediaCodec's changed output format, a
 * free input buffer paired with the frame to fill, and a ready output buffer.
 */
package com.selvovel.glxss.common.push.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.selvovel.glxss.common.push.encoder.video.input.Frame;

public interface EncoderCallback {
    void formatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat);

    /**
     * Both buffer callbacks may throw IllegalStateException, as MediaCodec buffer calls do when
     * the codec isn't executing.
     */
    void inputAvailable(MediaCodec mediaCodec, int inBufferIndex, Frame frame) throws IllegalStateException;

    void outputAvailable(MediaCodec mediaCodec, int outBufferIndex,
                         MediaCodec.BufferInfo bufferInfo) throws IllegalStateException;
}
