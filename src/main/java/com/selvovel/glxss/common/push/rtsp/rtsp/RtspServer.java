package com.selvovel.glxss.common.push.rtsp.rtsp;

import android.util.Base64;

import com.selvovel.glxss.common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An RTSP server for one live stream (H.264 video as track 0, AAC audio as track 1): answers
 * OPTIONS, DESCRIBE, SETUP (RTP over TCP or UDP), PLAY and TEARDOWN, and tells its StreamInfo
 * when a client starts and stops playing.
 */
public class RtspServer {
    private static final String TAG = "RtspServer";
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private final int port;
    private final StreamInfo streamInfo;
    private final int sampleRate;
    private final int channel;
    private final int frameRate;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private volatile boolean running;

    public RtspServer(int port, StreamInfo streamInfo, int sampleRate, int channel, int frameRate) {
        this.port = port;
        this.streamInfo = streamInfo;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.frameRate = frameRate;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            LogUtil.e(TAG, "can't listen on " + port, e);
            return;
        }
        running = true;
        streamInfo.onStart();
        new Thread(() -> {
            while (running) {
                try {
                    final Socket client = serverSocket.accept();
                    clients.add(client);
                    new Thread(() -> serve(client), TAG + "-client").start();
                } catch (IOException e) {
                    if (running) {
                        LogUtil.w(TAG, e);
                    }
                }
            }
        }, TAG).start();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    public String getServerUrl() {
        return "rtsp://" + localAddress() + ":" + port + "/";
    }

    private static String localAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        }
        return "127.0.0.1";
    }

    private void serve(Socket client) {
        RequestInfo.Infor infor = new RequestInfo.Infor();
        infor.host = client.getInetAddress();
        RequestInfo request = null;
        boolean playing = false;
        String session = Integer.toHexString(client.hashCode() ^ (int) System.nanoTime());
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            request = new RequestInfo(infor, out);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] parts = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = reader.readLine()) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
                    }
                }
                int contentLength = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
                for (int i = 0; i < contentLength; i++) {
                    reader.read();
                }
                String method = parts[0];
                String url = parts.length > 1 ? parts[1] : "";
                String cseq = headers.get("cseq");
                if ("OPTIONS".equals(method)) {
                    reply(out, cseq, null, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n", null);
                } else if ("DESCRIBE".equals(method)) {
                    reply(out, cseq, null, "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n", sdp());
                } else if ("SETUP".equals(method)) {
                    reply(out, cseq, session, "Transport: " + setup(infor, url, headers.get("transport")) + "\r\n", null);
                } else if ("PLAY".equals(method)) {
                    reply(out, cseq, session, "Range: npt=0.000-\r\n", null);
                    if (!playing) {
                        playing = true;
                        streamInfo.onClientConnect(request);
                    }
                } else if ("TEARDOWN".equals(method)) {
                    reply(out, cseq, session, "", null);
                    break;
                } else if ("GET_PARAMETER".equals(method) || "SET_PARAMETER".equals(method)) {
                    reply(out, cseq, session, "", null);
                } else {
                    synchronized (out) {
                        out.write(("RTSP/1.0 501 Not Implemented\r\nCSeq: " + cseq + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "client " + infor.host + ": " + e);
        } finally {
            if (playing) {
                streamInfo.onClientDisConnect(request);
            }
            clients.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Records the client's transport for the track in the URL and returns the Transport reply. */
    private static String setup(RequestInfo.Infor infor, String url, String transport) {
        boolean audio = url.contains("trackID=1");
        int[] pair = pair(transport, transport != null && transport.contains("TCP") ? "interleaved=" : "client_port=");
        if (transport != null && transport.contains("TCP")) {
            infor.tcp = true;
            if (pair != null) {
                if (audio) {
                    infor.audioChannel = pair[0];
                } else {
                    infor.videoChannel = pair[0];
                }
            }
            int ch = audio ? infor.audioChannel : infor.videoChannel;
            return "RTP/AVP/TCP;unicast;interleaved=" + ch + "-" + (ch + 1);
        }
        if (pair != null) {
            if (audio) {
                infor.audioRtpPort = pair[0];
            } else {
                infor.videoRtpPort = pair[0];
            }
        }
        int p = audio ? infor.audioRtpPort : infor.videoRtpPort;
        return "RTP/AVP;unicast;client_port=" + p + "-" + (p + 1);
    }

    private static int[] pair(String transport, String key) {
        if (transport == null || !transport.contains(key)) {
            return null;
        }
        String value = transport.substring(transport.indexOf(key) + key.length()).split(";")[0];
        String[] ends = value.split("-");
        try {
            return new int[]{Integer.parseInt(ends[0].trim()), ends.length > 1 ? Integer.parseInt(ends[1].trim()) : 0};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String sdp() {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\no=- 0 0 IN IP4 ").append(localAddress()).append("\r\ns=Live\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n")
                .append("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=framerate:").append(frameRate).append("\r\n")
                .append("a=fmtp:96 packetization-mode=1");
        List<byte[]> spsPps = streamInfo.getSpsPps();
        if (spsPps != null && spsPps.size() >= 2) {
            sdp.append(";sprop-parameter-sets=").append(Base64.encodeToString(spsPps.get(0), Base64.NO_WRAP))
                    .append(',').append(Base64.encodeToString(spsPps.get(1), Base64.NO_WRAP));
        }
        int index = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                index = i;
            }
        }
        int config = (2 << 11) | (index << 7) | (channel << 3);
        sdp.append("\r\na=control:trackID=0\r\n")
                .append("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/").append(sampleRate).append('/').append(channel).append("\r\n")
                .append("a=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;config=").append(String.format(Locale.US, "%04x", config))
                .append(";sizeLength=13;indexLength=3;indexDeltaLength=3\r\na=control:trackID=1\r\n");
        return sdp.toString();
    }

    private static void reply(OutputStream out, String cseq, String session, String headers, String body) throws IOException {
        StringBuilder r = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ").append(cseq).append("\r\n");
        if (session != null) {
            r.append("Session: ").append(session).append("\r\n");
        }
        r.append(headers);
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            r.append("Content-Length: ").append(content.length).append("\r\n");
        }
        r.append("\r\n");
        synchronized (out) {
            out.write(r.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        }
    }
}
