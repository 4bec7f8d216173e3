package com.selvovel.glxss.common.push.rtmp;

import com.selvovel.glxss.common.push.StreamParam;
import com.selvovel.glxss.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publishes FLV tags to an RTMP server: connects (handshake, connect, createStream, publish to the
 * URL's last path segment) on its own thread, then writes each fed tag as an RTMP audio or video
 * message. When the link falls behind, droppable tags are dropped.
 */
public class RtmpSender {
    private static final String TAG = "RtmpSender";
    /** Where a fed tag comes from. */
    public static final int FROM_AUDIO = 8;
    public static final int FROM_VIDEO = 6;
    private static final int MAX_QUEUED = 100;
    private static final int CHUNK_SIZE = 4096;

    private final LinkedBlockingQueue<FlvData> queue = new LinkedBlockingQueue<>();
    private RtmpConnectionListener listener;
    private StreamParam streamParam;
    private volatile boolean running;
    private Thread worker;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int inChunkSize = 128;
    private int streamId;
    private final Map<Integer, int[]> inHeaders = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> inPayloads = new HashMap<>();

    public void prepare(StreamParam streamParam) {
        this.streamParam = streamParam;
    }

    public void setConnectionListener(RtmpConnectionListener listener) {
        this.listener = listener;
    }

    public synchronized void start(final String url) {
        if (running) {
            return;
        }
        running = true;
        queue.clear();
        worker = new Thread(() -> run(url), TAG);
        worker.start();
    }

    /** Queues a tag; type says where it comes from (FROM_AUDIO or FROM_VIDEO). */
    public void feed(FlvData data, int type) {
        if (!running || (data.droppable && queue.size() >= MAX_QUEUED)) {
            return;
        }
        queue.offer(data);
    }

    public synchronized void stop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        closeSocket();
    }

    public void destroy() {
        stop();
        queue.clear();
        listener = null;
    }

    private void run(String url) {
        try {
            connect(url);
        } catch (IOException e) {
            LogUtil.e(TAG, "can't publish to " + url, e);
            synchronized (this) {
                if (worker == Thread.currentThread() || worker == null) {
                    closeSocket();
                    running = false;
                }
            }
            if (listener != null) {
                listener.onWriteError(-1);
            }
            return;
        }
        if (listener != null) {
            listener.onOpenConnectionResult(0);
        }
        try {
            while (running) {
                FlvData data = queue.poll(500, TimeUnit.MILLISECONDS);
                if (data != null) {
                    writeMessage(data.flvTagType == 8 ? 4 : 6, data.flvTagType, data.dts, streamId, data.byteBuffer, data.size);
                }
            }
        } catch (IOException e) {
            if (running && listener != null) {
                listener.onWriteError(-2);
            }
        } catch (InterruptedException ignored) {
        } finally {
            synchronized (this) {
                if (worker == Thread.currentThread() || worker == null) {
                    running = false;
                    closeSocket();
                }
            }
            if (listener != null) {
                listener.onCloseConnectionResult(0);
            }
        }
    }

    private void connect(String url) throws IOException {
        URI uri = URI.create(url);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/", "");
        int slash = path.lastIndexOf('/');
        if (uri.getHost() == null || slash <= 0) {
            throw new IOException("not an rtmp://host/app/stream url: " + url);
        }
        String app = path.substring(0, slash);
        String stream = path.substring(slash + 1) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        int port = uri.getPort() > 0 ? uri.getPort() : 1935;
        inChunkSize = 128;
        inHeaders.clear();
        inPayloads.clear();
        socket = new Socket();
        socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        handshake();
        writeMessage(2, 1, 0, 0, int32(CHUNK_SIZE), 4);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("app", app);
        info.put("type", "nonprivate");
        info.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        info.put("tcUrl", "rtmp://" + uri.getHost() + ":" + port + "/" + app);
        command(0, "connect", 1, info);
        awaitResult(1);
        command(0, "createStream", 2, null);
        Object id = awaitResult(2);
        streamId = id instanceof Double ? ((Double) id).intValue() : 1;
        command(streamId, "publish", 3, null, stream, "live");
        awaitPublishStart();
        socket.setSoTimeout(0);
        if (streamParam != null) {
            sendMetaData();
        }
    }

    /** The stream's onMetaData: its size, frame rate, bit rate and audio format. */
    private void sendMetaData() throws IOException {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("width", (double) streamParam.width);
        meta.put("height", (double) streamParam.height);
        meta.put("framerate", (double) streamParam.frameRate);
        meta.put("videodatarate", streamParam.videoBitRate / 1000.0);
        meta.put("videocodecid", 7.0);
        if (streamParam.isEnableAudio()) {
            meta.put("audiosamplerate", (double) streamParam.samplingRate);
            meta.put("audiocodecid", 10.0);
            meta.put("stereo", streamParam.mAudioChannel == 2);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Amf0.write(body, "@setDataFrame");
        Amf0.write(body, "onMetaData");
        Amf0.write(body, meta);
        byte[] bytes = body.toByteArray();
        writeMessage(4, 18, 0, streamId, bytes, bytes.length);
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        int time = (int) (System.currentTimeMillis() / 1000);
        c1[0] = (byte) (time >> 24);
        c1[1] = (byte) (time >> 16);
        c1[2] = (byte) (time >> 8);
        c1[3] = (byte) time;
        c1[4] = c1[5] = c1[6] = c1[7] = 0;
        out.write(3);
        out.write(c1);
        out.flush();
        if (in.readUnsignedByte() != 3) {
            throw new IOException("unsupported RTMP version");
        }
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[1536]);
    }

    private void command(int msgStreamId, String name, int transaction, Map<String, Object> object, String... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Amf0.write(body, name);
        Amf0.write(body, (double) transaction);
        Amf0.write(body, object);
        for (String arg : args) {
            Amf0.write(body, arg);
        }
        byte[] bytes = body.toByteArray();
        writeMessage(msgStreamId == 0 ? 3 : 5, 20, 0, msgStreamId, bytes, bytes.length);
    }

    /** Reads messages until the _result of the transaction; returns its last value. */
    private Object awaitResult(int transaction) throws IOException {
        while (true) {
            Object[] reply = readCommand();
            if (reply.length >= 2 && reply[1] instanceof Double && ((Double) reply[1]).intValue() == transaction) {
                if ("_error".equals(reply[0])) {
                    throw new IOException("server refused " + transaction + ": " + describe(reply));
                }
                if ("_result".equals(reply[0])) {
                    return reply[reply.length - 1];
                }
            }
        }
    }

    private void awaitPublishStart() throws IOException {
        while (true) {
            Object[] reply = readCommand();
            if ("onStatus".equals(reply[0]) && reply.length >= 4 && reply[3] instanceof Map) {
                Object code = ((Map<?, ?>) reply[3]).get("code");
                if ("NetStream.Publish.Start".equals(code)) {
                    return;
                }
                if (code instanceof String && ((String) code).contains("Failed") || "NetStream.Publish.BadName".equals(code)) {
                    throw new IOException("publish refused: " + code);
                }
            }
        }
    }

    private static String describe(Object[] reply) {
        for (Object o : reply) {
            if (o instanceof Map && ((Map<?, ?>) o).containsKey("code")) {
                return String.valueOf(((Map<?, ?>) o).get("code"));
            }
        }
        return "";
    }

    /** Reads messages until a command (AMF0, type 20); handles set-chunk-size on the way. */
    private Object[] readCommand() throws IOException {
        while (true) {
            int[] header = new int[1];
            byte[] payload = readMessage(header);
            if (header[0] == 1 && payload.length >= 4) {
                inChunkSize = ((payload[0] & 0x7f) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
            } else if (header[0] == 20) {
                return Amf0.readAll(payload);
            }
        }
    }

    /** Reassembles the next complete message; header[0] receives its type. */
    private byte[] readMessage(int[] header) throws IOException {
        while (true) {
            int b = in.readUnsignedByte();
            int fmt = b >> 6;
            int csid = b & 0x3f;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            }
            int[] state = inHeaders.get(csid);
            if (state == null) {
                state = new int[3];
                inHeaders.put(csid, state);
            }
            int timestamp = 0;
            if (fmt <= 2) {
                timestamp = read24();
            }
            if (fmt <= 1) {
                state[0] = read24();
                state[1] = in.readUnsignedByte();
            }
            if (fmt == 0) {
                in.readInt();
            }
            if (timestamp == 0xFFFFFF) {
                in.readInt();
            }
            ByteArrayOutputStream payload = inPayloads.get(csid);
            if (payload == null) {
                payload = new ByteArrayOutputStream();
                inPayloads.put(csid, payload);
            }
            byte[] chunk = new byte[Math.min(inChunkSize, state[0] - payload.size())];
            in.readFully(chunk);
            payload.write(chunk);
            if (payload.size() >= state[0]) {
                inPayloads.remove(csid);
                header[0] = state[1];
                return payload.toByteArray();
            }
        }
    }

    private int read24() throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    /** Writes a message on chunk stream csid: a type-0 chunk header, then type-3 continuations. */
    private void writeMessage(int csid, int type, long timestamp, int msgStreamId, byte[] data, int length) throws IOException {
        ByteArrayOutputStream chunked = new ByteArrayOutputStream(length + 32);
        boolean extended = timestamp >= 0xFFFFFF;
        int ts = extended ? 0xFFFFFF : (int) timestamp;
        chunked.write(csid);
        chunked.write(ts >> 16);
        chunked.write(ts >> 8);
        chunked.write(ts);
        chunked.write(length >> 16);
        chunked.write(length >> 8);
        chunked.write(length);
        chunked.write(type);
        chunked.write(msgStreamId);
        chunked.write(msgStreamId >> 8);
        chunked.write(msgStreamId >> 16);
        chunked.write(msgStreamId >> 24);
        int chunkSize = type == 1 && csid == 2 ? 128 : CHUNK_SIZE;
        for (int offset = 0; offset < length; offset += chunkSize) {
            if (offset > 0) {
                chunked.write(0xC0 | csid);
            }
            if (extended) {
                chunked.write(int32((int) timestamp), 0, 4);
            }
            chunked.write(data, offset, Math.min(chunkSize, length - offset));
        }
        synchronized (this) {
            if (out == null) {
                throw new EOFException("not connected");
            }
            out.write(chunked.toByteArray());
            out.flush();
        }
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            out = null;
        }
    }

    /** AMF0, the encoding of RTMP's command messages. */
    static final class Amf0 {
        private Amf0() {
        }

        static void write(ByteArrayOutputStream out, Object value) {
            if (value == null) {
                out.write(0x05);
            } else if (value instanceof Double) {
                out.write(0x00);
                long bits = Double.doubleToLongBits((Double) value);
                for (int i = 7; i >= 0; i--) {
                    out.write((int) (bits >> (8 * i)));
                }
            } else if (value instanceof String) {
                out.write(0x02);
                writeUtf(out, (String) value);
            } else if (value instanceof Boolean) {
                out.write(0x01);
                out.write((Boolean) value ? 1 : 0);
            } else if (value instanceof Map) {
                out.write(0x03);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    writeUtf(out, (String) e.getKey());
                    write(out, e.getValue());
                }
                out.write(0);
                out.write(0);
                out.write(0x09);
            }
        }

        private static void writeUtf(ByteArrayOutputStream out, String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length >> 8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }

        static Object[] readAll(byte[] payload) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            java.util.List<Object> values = new java.util.ArrayList<>();
            while (in.available() > 0) {
                values.add(read(in));
            }
            return values.toArray();
        }

        private static Object read(DataInputStream in) throws IOException {
            int type = in.readUnsignedByte();
            switch (type) {
                case 0x00:
                    return in.readDouble();
                case 0x01:
                    return in.readUnsignedByte() != 0;
                case 0x02:
                    return in.readUTF();
                case 0x08:
                    in.readInt();
                    return readObject(in);
                case 0x03:
                    return readObject(in);
                case 0x05:
                case 0x06:
                    return null;
                default:
                    throw new IOException("unsupported AMF0 type " + type);
            }
        }

        private static Map<String, Object> readObject(DataInputStream in) throws IOException {
            Map<String, Object> map = new LinkedHashMap<>();
            while (true) {
                String key = in.readUTF();
                if (key.isEmpty()) {
                    in.readUnsignedByte();
                    return map;
                }
                map.put(key, read(in));
            }
        }
    }
}
