package com.selvovel.glxss.common.push.rtsp.rtcp;

import com.selvovel.glxss.common.push.rtsp.rtsp.RequestInfo;
import com.selvovel.glxss.common.push.rtsp.rtsp.RtpFrame;

import java.io.IOException;
import java.io.OutputStream;

/**
 * RTCP sender reports for one client: counts the RTP packets and bytes sent of each medium and,
 * every few seconds, sends a 28-byte report (SSRC, NTP and RTP time, counts) for it.
 */
public abstract class BaseSenderReport {
    private static final long INTERVAL_MS = 3000;
    protected RequestInfo.Infor rtpInfor;
    private final long[] packets = new long[2];
    private final long[] octets = new long[2];
    private final long[] lastReport = new long[2];

    public void setRtpInfor(RequestInfo.Infor rtpInfor) {
        this.rtpInfor = rtpInfor;
    }

    /** Counts a sent RTP packet; sends the medium's report when one is due. */
    public void update(RtpFrame frame, long ssrc) throws IOException {
        int m = frame.isVideo() ? 0 : 1;
        packets[m]++;
        octets[m] += frame.length - 12;
        long now = System.currentTimeMillis();
        if (now - lastReport[m] < INTERVAL_MS) {
            return;
        }
        lastReport[m] = now;
        long ntpSeconds = now / 1000 + 2208988800L;
        long ntpFraction = ((now % 1000) << 32) / 1000;
        byte[] report = new byte[28];
        report[0] = (byte) 0x80;
        report[1] = (byte) 200;
        report[3] = 6;
        put32(report, 4, ssrc);
        put32(report, 8, ntpSeconds);
        put32(report, 12, ntpFraction);
        put32(report, 16, frame.timeStamp);
        put32(report, 20, packets[m]);
        put32(report, 24, octets[m]);
        String host = rtpInfor != null && rtpInfor.host != null ? rtpInfor.host.getHostAddress() : null;
        int port = rtpInfor == null ? 0 : m == 0 ? rtpInfor.videoRtpPort : rtpInfor.audioRtpPort;
        sendReport(report, frame, host, port, port + 1);
    }

    private static void put32(byte[] b, int offset, long value) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }

    public abstract void setDataStream(OutputStream outputStream, String localAddress);

    public abstract void sendReport(byte[] data, RtpFrame frame, String remoteAddress, int remotePort, int remotePortcontrol) throws IOException;

    public abstract void close();
}
