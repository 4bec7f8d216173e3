// Small working replacement of an RTSP camera (no camera can be had here): serves one H.264 stream
// on this machine's loopback with OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN over TCP, the RTP
// interleaved on that connection (RFC 2326 section 10.12), the NAL units packed as RFC 6184 says
// (single NAL unit packets, FU-A above the MTU). With a login set, DESCRIBE asks for Digest
// authentication.
package replacement.rtsp;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtspCameraServer implements Closeable {
    private static final int MTU = 1400;
    private static final int FRAME_RATE = 25;
    private static final String REALM = "camera";

    private final List<byte[]> nalUnits;
    private final String username;
    private final String password;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private final ServerSocket server;

    /**
     * nalUnits: the stream's NAL units without start codes, SPS (type 7) and PPS (type 8) among
     * them; they go to the SDP, the others are sent once, one per frame, after PLAY. An empty
     * username serves without authentication.
     */
    public RtspCameraServer(List<byte[]> nalUnits, String username, String password) throws IOException {
        this.nalUnits = nalUnits;
        this.username = username;
        this.password = password;
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "RtspCameraServer");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "rtsp://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread session = new Thread(() -> serve(client), "RtspCameraSession");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String session = Long.toString(System.nanoTime() & 0xffffffL);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) continue;
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    int colon = header.indexOf(':');
                    if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                String method = request[0];
                String cSeq = "CSeq: " + headers.get("cseq") + "\r\n";
                if (method.equals("OPTIONS")) {
                    reply(out, "200 OK", cSeq + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
                } else if (method.equals("DESCRIBE")) {
                    if (!authorized(headers.get("authorization"), method)) {
                        reply(out, "401 Unauthorized", cSeq + "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", "");
                    } else {
                        reply(out, "200 OK", cSeq + "Content-Base: " + request[1] + "/\r\nContent-Type: application/sdp\r\n", sdp());
                    }
                } else if (method.equals("SETUP")) {
                    reply(out, "200 OK", cSeq + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + ";timeout=60\r\n", "");
                } else if (method.equals("PLAY")) {
                    reply(out, "200 OK", cSeq + "Session: " + session + "\r\n", "");
                    sendStream(out);
                } else if (method.equals("TEARDOWN")) {
                    reply(out, "200 OK", cSeq, "");
                    return;
                } else {
                    reply(out, "501 Not Implemented", cSeq, "");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private boolean authorized(String authorization, String method) {
        if (username.isEmpty()) return true;
        if (authorization == null || !authorization.startsWith("Digest ")) return false;
        String uri = param(authorization, "uri");
        String expected = md5(md5(param(authorization, "username") + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
        return username.equals(param(authorization, "username")) && nonce.equals(param(authorization, "nonce")) && expected.equals(param(authorization, "response"));
    }

    private String sdp() {
        String sps = "", pps = "";
        for (byte[] nal : nalUnits) {
            int type = nal[0] & 0x1f;
            if (type == 7) sps = Base64.getEncoder().encodeToString(nal);
            if (type == 8) pps = Base64.getEncoder().encodeToString(nal);
        }
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + sps + "," + pps + "\r\na=control:track1\r\n";
    }

    private void sendStream(OutputStream out) throws IOException {
        int sequence = 0;
        long timestamp = 0;
        for (byte[] nal : nalUnits) {
            int type = nal[0] & 0x1f;
            if (type == 7 || type == 8) continue;
            List<byte[]> payloads = new ArrayList<>();
            if (nal.length <= MTU) {
                payloads.add(nal);
            } else {
                for (int offset = 1; offset < nal.length; offset += MTU) {
                    int end = Math.min(nal.length, offset + MTU);
                    byte[] fragment = new byte[2 + end - offset];
                    fragment[0] = (byte) ((nal[0] & 0xe0) | 28);
                    fragment[1] = (byte) ((offset == 1 ? 0x80 : 0) | (end == nal.length ? 0x40 : 0) | type);
                    System.arraycopy(nal, offset, fragment, 2, end - offset);
                    payloads.add(fragment);
                }
            }
            for (int i = 0; i < payloads.size(); i++) {
                byte[] payload = payloads.get(i);
                byte[] packet = new byte[4 + 12 + payload.length];
                packet[0] = '$';
                packet[2] = (byte) ((12 + payload.length) >> 8);
                packet[3] = (byte) (12 + payload.length);
                packet[4] = (byte) 0x80;
                packet[5] = (byte) ((i == payloads.size() - 1 ? 0x80 : 0) | 96);
                packet[6] = (byte) (sequence >> 8);
                packet[7] = (byte) sequence++;
                for (int b = 0; b < 4; b++) packet[8 + b] = (byte) (timestamp >> (24 - 8 * b));
                packet[15] = 1;
                System.arraycopy(payload, 0, packet, 16, payload.length);
                out.write(packet);
            }
            out.flush();
            timestamp += 90000 / FRAME_RATE;
        }
    }

    private static void reply(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.ISO_8859_1);
        out.write(("RTSP/1.0 " + status + "\r\n" + headers + "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
