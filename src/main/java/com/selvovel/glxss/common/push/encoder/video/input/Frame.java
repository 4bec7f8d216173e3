package com.selvovel.glxss.common.push.encoder.video.input;

/** A raw camera frame (NV21) handed to the video encoder. */
public class Frame {
    private final byte[] buffer;

    public Frame(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
