package com.selvovel.glxss.common.push.rtsp.rtsp;

import android.media.MediaCodec;

import com.selvovel.glxss.common.push.rtsp.rtcp.BaseSenderReport;
import com.selvovel.glxss.common.push.rtsp.rtcp.SenderReportTcp;
import com.selvovel.glxss.common.push.rtsp.rtcp.SenderReportUdp;
import com.selvovel.glxss.common.utils.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Packs the encoded streams into RTP (H.264 per RFC 6184 with FU-A fragments, AAC per RFC 3640)
 * and sends them to every playing client, over its RTSP connection or by UDP, with RTCP sender
 * reports.
 */
public class RtspSender {
    private static final String TAG = "RtspSender";
    private static final int MAX_PAYLOAD = 1400;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final long videoSsrc = new Random().nextInt() & 0xffffffffL;
    private final long audioSsrc = new Random().nextInt() & 0xffffffffL;
    private byte[] sps;
    private byte[] pps;
    private int sampleRate = 44100;
    private int videoSeq;
    private int audioSeq;
    private DatagramSocket udp;
    private volatile boolean running;

    private static final class Session {
        final RequestInfo request;
        final BaseSenderReport report;

        Session(RequestInfo request, BaseSenderReport report) {
            this.request = request;
            this.report = report;
        }
    }

    /** The SPS and PPS (without start codes) sent ahead of each IDR frame. */
    public void addH264Packet(byte[] sps, byte[] pps) {
        this.sps = sps;
        this.pps = pps;
    }

    /** The audio clock rate of the AAC stream. */
    public void addAacPacket(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void addRtspSession(RequestInfo request) {
        BaseSenderReport report = request.infor.tcp ? new SenderReportTcp() : new SenderReportUdp();
        report.setRtpInfor(request.infor);
        report.setDataStream(request.output, request.infor.host.getHostAddress());
        sessions.add(new Session(request, report));
    }

    public void removeRtspSession(RequestInfo request) {
        for (Session session : sessions) {
            if (session.request == request) {
                sessions.remove(session);
                session.report.close();
            }
        }
    }

    public synchronized void start() {
        try {
            udp = new DatagramSocket();
            running = true;
        } catch (IOException e) {
            LogUtil.e(TAG, "can't open the RTP socket", e);
        }
    }

    public synchronized void stop() {
        running = false;
        for (Session session : sessions) {
            session.report.close();
        }
        sessions.clear();
        if (udp != null) {
            udp.close();
            udp = null;
        }
    }

    public void sendVideoFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (!running || sessions.isEmpty()) {
            return;
        }
        byte[] data = new byte[bufferInfo.size];
        byteBuffer.duplicate().get(data, 0, data.length);
        long timestamp = bufferInfo.presentationTimeUs * 90 / 1000;
        int start = nextNal(data, 0);
        while (start < data.length) {
            int end = nextStartCode(data, start);
            int type = data[start] & 0x1f;
            if (type == 5 && sps != null && pps != null) {
                sendNal(sps, 0, sps.length, timestamp, false);
                sendNal(pps, 0, pps.length, timestamp, false);
            }
            sendNal(data, start, end - start, timestamp, end >= data.length);
            start = nextNal(data, end);
        }
    }

    public void sendAudioFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (!running || sessions.isEmpty()) {
            return;
        }
        int size = bufferInfo.size;
        byte[] payload = new byte[size + 4];
        payload[1] = 16;
        payload[2] = (byte) (size >> 5);
        payload[3] = (byte) ((size & 0x1f) << 3);
        byteBuffer.duplicate().get(payload, 4, size);
        sendRtp(false, payload, payload.length, true, bufferInfo.presentationTimeUs * sampleRate / 1000000);
    }

    /** One NAL unit: whole when it fits in a packet, else as FU-A fragments. */
    private void sendNal(byte[] data, int offset, int length, long timestamp, boolean last) {
        if (length <= MAX_PAYLOAD) {
            byte[] payload = new byte[length];
            System.arraycopy(data, offset, payload, 0, length);
            sendRtp(true, payload, length, last, timestamp);
            return;
        }
        byte header = data[offset];
        for (int pos = 1; pos < length; ) {
            int n = Math.min(MAX_PAYLOAD - 2, length - pos);
            byte[] payload = new byte[n + 2];
            payload[0] = (byte) ((header & 0xe0) | 28);
            payload[1] = (byte) ((header & 0x1f) | (pos == 1 ? 0x80 : 0) | (pos + n == length ? 0x40 : 0));
            System.arraycopy(data, offset + pos, payload, 2, n);
            pos += n;
            sendRtp(true, payload, payload.length, last && pos == length, timestamp);
        }
    }

    private void sendRtp(boolean video, byte[] payload, int length, boolean marker, long timestamp) {
        byte[] packet = new byte[length + 12];
        int seq = video ? videoSeq++ : audioSeq++;
        long ssrc = video ? videoSsrc : audioSsrc;
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | (video ? 96 : 97));
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, packet, 12, length);
        RtpFrame frame = new RtpFrame(packet, packet.length, timestamp, video);
        DatagramSocket socket = udp;
        for (Session session : sessions) {
            RequestInfo.Infor infor = session.request.infor;
            try {
                if (infor.tcp) {
                    OutputStream out = session.request.output;
                    synchronized (out) {
                        out.write('$');
                        out.write(video ? infor.videoChannel : infor.audioChannel);
                        out.write(packet.length >> 8);
                        out.write(packet.length);
                        out.write(packet);
                        out.flush();
                    }
                } else if (socket != null) {
                    socket.send(new DatagramPacket(packet, packet.length, infor.host, video ? infor.videoRtpPort : infor.audioRtpPort));
                }
                session.report.update(frame, ssrc);
            } catch (IOException e) {
                LogUtil.w(TAG, "dropping client " + infor.host + ": " + e);
                removeRtspSession(session.request);
            }
        }
    }

    private static int nextStartCode(byte[] d, int from) {
        for (int i = from; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] == 1 || (d[i + 2] == 0 && i + 3 < d.length && d[i + 3] == 1))) {
                return i;
            }
        }
        return d.length;
    }

    /** The first byte of the NAL unit at or after from (past its start code). */
    private static int nextNal(byte[] d, int from) {
        int i = nextStartCode(d, from);
        if (i >= d.length) {
            return from == 0 ? 0 : d.length;
        }
        return d[i + 2] == 1 ? i + 3 : i + 4;
    }
}
