package com.selvovel.glxss.common.push.encoder.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** Receives the H.264 stream of a VideoEncoder. */
public interface GetVideoData {
    void onSpsPps(ByteBuffer sps, ByteBuffer pps);

    void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

    void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);
}
