package com.selvovel.glxss.common.push.rtsp.rtsp;

/** An RTP packet as sent: its bytes, RTP timestamp and medium. */
public class RtpFrame {
    public final byte[] buffer;
    public final int length;
    public final long timeStamp;
    private final boolean video;

    public RtpFrame(byte[] buffer, int length, long timeStamp, boolean video) {
        this.buffer = buffer;
        this.length = length;
        this.timeStamp = timeStamp;
        this.video = video;
    }

    public boolean isVideo() {
        return video;
    }
}
