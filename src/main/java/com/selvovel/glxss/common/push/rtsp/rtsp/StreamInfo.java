package com.selvovel.glxss.common.push.rtsp.rtsp;

import java.util.List;

/** What an RtspServer needs from the stream it serves, and what it reports back. */
public interface StreamInfo {
    /** The H.264 SPS and PPS, without start codes (empty until the encoder has them). */
    List<byte[]> getSpsPps();

    void onStart();

    void onClientConnect(RequestInfo requestInfo);

    void onClientDisConnect(RequestInfo requestInfo);
}
