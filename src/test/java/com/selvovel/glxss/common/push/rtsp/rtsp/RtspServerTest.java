package com.selvovel.glxss.common.push.rtsp.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtspServerTest {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1f};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * A player that DESCRIBEs, SETUPs RTP over its RTSP connection and PLAYs receives the H.264
     * frames the sender is given: SPS and PPS in the SDP, then an IDR frame as RTP on its
     * interleaved channel (SPS, PPS, then the slice, which is marked last), with sender reports
     * on the next channel.
     */
    @Test
    public void playerReceivesTheStreamOverItsConnection() throws Exception {
        final RtspSender sender = new RtspSender();
        sender.addH264Packet(SPS, PPS);
        sender.start();
        final CountDownLatch playing = new CountDownLatch(1);
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        RtspServer server = new RtspServer(port, new StreamInfo() {
            @Override
            public List<byte[]> getSpsPps() {
                return Arrays.asList(SPS, PPS);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onClientConnect(RequestInfo requestInfo) {
                sender.addRtspSession(requestInfo);
                playing.countDown();
            }

            @Override
            public void onClientDisConnect(RequestInfo requestInfo) {
                sender.removeRtspSession(requestInfo);
            }
        }, 44100, 1, 30);
        server.start();
        try (Socket player = new Socket("127.0.0.1", port)) {
            OutputStream out = player.getOutputStream();
            InputStream in = player.getInputStream();
            String url = "rtsp://127.0.0.1:" + port + "/";
            String sdp = request(out, in, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n");
            assertTrue(sdp, sdp.contains("sprop-parameter-sets=Z0LAHw==,aM48gA=="));
            String setup = request(out, in, "SETUP " + url + "trackID=0 RTSP/1.0\r\nCSeq: 2\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n");
            assertTrue(setup, setup.contains("interleaved=0-1"));
            request(out, in, "PLAY " + url + " RTSP/1.0\r\nCSeq: 3\r\n\r\n");
            assertTrue(playing.await(5, TimeUnit.SECONDS));

            byte[] idr = {0, 0, 0, 1, 0x65, (byte) 0x88, 0x40, 0x21};
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, idr.length, 1000000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            sender.sendVideoFrame(ByteBuffer.wrap(idr), info);

            DataInputStream rtp = new DataInputStream(in);
            int[] types = new int[3];
            boolean lastMarked = false;
            for (int i = 0; i < 3; ) {
                assertEquals('$', rtp.readUnsignedByte());
                int channel = rtp.readUnsignedByte();
                byte[] packet = new byte[rtp.readUnsignedShort()];
                rtp.readFully(packet);
                if (channel == 1) {
                    assertEquals(200, packet[1] & 0xff);
                    continue;
                }
                assertEquals(0, channel);
                assertEquals(96, packet[1] & 0x7f);
                assertEquals(90000, ((packet[4] & 0xff) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff));
                types[i++] = packet[12] & 0x1f;
                lastMarked = (packet[1] & 0x80) != 0;
            }
            assertEquals(Arrays.toString(new int[]{7, 8, 5}), Arrays.toString(types));
            assertTrue(lastMarked);
        } finally {
            server.stop();
            sender.stop();
        }
    }

    /** Sends a request and reads its reply's headers and body. */
    private static String request(OutputStream out, InputStream in, String request) throws Exception {
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.flush();
        StringBuilder reply = new StringBuilder();
        int length = 0;
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            reply.append(line).append('\n');
            if (line.startsWith("Content-Length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        assertTrue(reply.toString(), reply.toString().startsWith("RTSP/1.0 200 OK"));
        return reply + new String(body, StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
