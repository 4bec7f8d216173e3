package com.selvovel.glxss.common.push.rtsp.stream;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** Receives the encoded streams of a CameraStream and a MicStream. */
public interface onStreamDataCallback {
    void onSpsPps(byte[] sps, byte[] pps);

    void onH264Data(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);

    void onAACData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);

    void onVideoStarted();

    void onAudioStarted();
}
