package com.norlevan.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.norlevan.rtsp.codec.VideoDecodeThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import replacement.rtsp.RtspCameraServer;

/** An RTSP session against the camera replacement in stubs/, on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xd9, 0x01, 0x40, 0x7b, 0x20};
    private static final byte[] PPS = {0x68, (byte) 0xcb, (byte) 0x83, (byte) 0xcb, 0x20};

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());

    private final RtspClient.RtspListener rtspListener = new RtspClient.RtspListener() {
        public void onRtspStatusConnecting() { events.add("connecting"); }
        public void onRtspStatusConnected() { events.add("connected"); }
        public void onRtspStatusDisconnecting() { events.add("disconnecting"); }
        public void onRtspStatusDisconnected() { events.add("disconnected"); }
        public void onRtspStatusFailedUnauthorized() { events.add("unauthorized"); }
        public void onRtspStatusFailed(String message) { events.add("failed " + message); }
    };

    private final VideoDecodeThread.VideoDecodeListener decodeListener = new VideoDecodeThread.VideoDecodeListener() {
        public void onVideoDecoderStarted() { events.add("decoder started"); }
        public void onVideoDecoderStopped() { events.add("decoder stopped"); }
        public void onVideoDecoderFailed(String message) { events.add("decoder failed " + message); }
        public void onVideoDecoderFirstFrameRendered() { events.add("first frame"); }
        public void onVideoDecoderFormatChanged(int width, int height) { }
    };

    private static byte[] frame(int type, int size) {
        byte[] nal = new byte[size];
        nal[0] = (byte) type;
        for (int i = 1; i < size; i++) nal[i] = (byte) (i * 31);
        return nal;
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] unit = new byte[nal.length + 4];
        unit[3] = 1;
        System.arraycopy(nal, 0, unit, 4, nal.length);
        return unit;
    }

    private RtspClient play(RtspCameraServer server, String password, boolean waitForKeyFrame) {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
            out.put(unit);
        }));
        RtspClient client = new RtspClient();
        client.setRtspListener(rtspListener);
        client.setDecoderListener(decodeListener);
        client.play(new Surface(new SurfaceTexture(0)), Uri.parse(server.url()), "admin", password, "rtsp-client-android");
        client.setPlayback(true, waitForKeyFrame);
        return client;
    }

    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) Thread.sleep(50);
        assertTrue(event + " not in " + events, events.contains(event));
    }

    /**
     * Digest login, then the frames reach the decoder whole: the key frame is larger than one RTP
     * packet and comes in FU-A fragments; the P frame before it is dropped while the client waits
     * for a key frame. A stream stopped and played again plays anew.
     */
    @Test
    public void playsTheStreamIntoTheDecoder() throws Exception {
        byte[] early = frame(0x41, 200);
        byte[] key = frame(0x65, 5000);
        byte[] next = frame(0x41, 300);
        try (RtspCameraServer server = new RtspCameraServer(Arrays.asList(SPS, PPS, early, key, next), "admin", "secret")) {
            RtspClient client = play(server, "secret", true);
            for (int i = 0; i < 200 && decoded.size() < 2; i++) Thread.sleep(50);
            assertEquals(2, decoded.size());
            assertArrayEquals(withStartCode(key), decoded.get(0));
            assertArrayEquals(withStartCode(next), decoded.get(1));
            await("first frame");
            assertTrue(client.isStreaming());
            assertEquals(Arrays.asList("connecting", "connected"), events.subList(0, 2));

            // stopped and played again at once, as the settings dialog restarts a stream
            client.stop();
            client.play(new Surface(new SurfaceTexture(0)), Uri.parse(server.url()), "admin", "secret", "rtsp-client-android");
            for (int i = 0; i < 200 && decoded.size() < 4; i++) Thread.sleep(50);
            assertEquals(4, decoded.size());
            assertArrayEquals(withStartCode(key), decoded.get(2));
            client.stop();
            await("disconnected");
        }
    }

    /** A wrong password ends the session as unauthorized, before anything plays. */
    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        try (RtspCameraServer server = new RtspCameraServer(Arrays.asList(SPS, PPS, frame(0x65, 100)), "admin", "secret")) {
            play(server, "wrong", false);
            await("disconnected");
            assertTrue(events.toString(), events.contains("unauthorized"));
            assertTrue(events.toString(), !events.contains("connected"));
        }
    }
}
