package com.selvovel.glxss.common.push.rtsp.rtsp;

import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A client that asked to play the stream: where its RTP goes (interleaved channels on its RTSP
 * connection, or its UDP ports) and that connection's output.
 */
public class RequestInfo {
    public final Infor infor;
    final OutputStream output;

    RequestInfo(Infor infor, OutputStream output) {
        this.infor = infor;
        this.output = output;
    }

    public static class Infor {
        public InetAddress host;
        public boolean tcp;
        /** Interleaved channels of RTP over the RTSP connection; RTCP goes on channel + 1. */
        public int videoChannel = 0;
        public int audioChannel = 2;
        /** The client's UDP RTP ports. */
        public int videoRtpPort;
        public int audioRtpPort;
    }
}
