// Stand-in for org.doubango.tinyWRAP.MediaSessionMgr, the media defaults of the doubango engine (a native library
// that no registry serves). No media runs here: the settings the app makes are kept as they are. The echo-tail
// table (z, w, q, k, l, m, x) is kept for real; echo tails measured in calls (r, n, o, p) come from the audio
// engine, which does not run here, so there are none.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionMgr {
    public enum SfDebugLevel {
        SF_NONE,
        SF_VERBOSE,
        SF_INFO,
        SF_WARNING,
        SF_ERROR
    }

    private static boolean videoBitrate;
    private static boolean b;
    private static boolean qualityScaler;
    private static boolean applyDiffSync;
    private static boolean aiDenoise;
    private static boolean videoPriority;
    private static boolean gcmCryptoSuite;
    private static boolean tcp;
    private static boolean viaProxyServer;
    private static boolean lowLatency;
    private static boolean audioOnly;
    private static boolean audioOnlyA2;
    private static float bandwidthRatio = 1.0f;
    private static String turnServer;
    private static SfDebugLevel debugLevel = SfDebugLevel.SF_WARNING;
    // Rows of playback rate, speaker, echo tail.
    private static final List<int[]> echoTails = new ArrayList<>();
    private static final List<int[]> measuredEchoTails = new ArrayList<>();

    /** MEDIA_VIDEO_BITRATE. */
    public static void a(boolean enabled) {
        videoBitrate = enabled;
    }

    public static void b(boolean enabled) {
        b = enabled;
    }

    /** MEDIA_QUALITY_SCALER. */
    public static void c(boolean enabled) {
        qualityScaler = enabled;
    }

    /** APPLY_DIFF_SYNC. */
    public static void d(boolean enabled) {
        applyDiffSync = enabled;
    }

    /** AUDIO_AI_DENOISE. */
    public static void e(boolean enabled) {
        aiDenoise = enabled;
    }

    /** The video priority flag that goes with the bandwidth ratio (s). */
    public static void f(boolean enabled) {
        videoPriority = enabled;
    }

    /** MISC_GCM_CRYPTO_SUITE. */
    public static void g(boolean enabled) {
        gcmCryptoSuite = enabled;
    }

    /** MEDIA_TRANSFER_USING_TCP. */
    public static void h(boolean enabled) {
        tcp = enabled;
    }

    /** The TURN server (MISC_TURN_SERVER) and its credentials. */
    public static void i(String server, String username, String password) {
        turnServer = server;
    }

    /** MEDIA_TRANSFER_VIA_PROXY_SERVER. */
    public static void j(boolean enabled) {
        viaProxyServer = enabled;
    }

    /** MEDIA_BANDWIDTH_RATIO. */
    public static void s(float ratio) {
        bandwidthRatio = ratio;
    }

    public static void u(SfDebugLevel level) {
        debugLevel = level;
    }

    /** AUDIO_LOW_LATENCY. */
    public static void y(boolean enabled) {
        lowLatency = enabled;
    }

    /** Audio-only or video media for the next session. */
    public static void A(boolean audio, boolean second) {
        audioOnly = audio;
        audioOnlyA2 = second;
    }

    /** Makes the echo-tail table n rows long, all zero. */
    public static synchronized void z(int n) {
        echoTails.clear();
        for (int i = 0; i < n; i++) {
            echoTails.add(new int[3]);
        }
    }

    public static synchronized void w(int row, int playbackRate, int speaker, int echoTail) {
        echoTails.set(row, new int[]{playbackRate, speaker, echoTail});
    }

    /** Sets the echo tail for a playback rate and speaker, as a new row if the table has none for them. */
    public static synchronized void x(int playbackRate, int speaker, int echoTail) {
        for (int[] row : echoTails) {
            if (row[0] == playbackRate && row[1] == speaker) {
                row[2] = echoTail;
                return;
            }
        }
        echoTails.add(new int[]{playbackRate, speaker, echoTail});
    }

    public static synchronized int q() {
        return echoTails.size();
    }

    public static synchronized int l(int row) {
        return echoTails.get(row)[0];
    }

    public static synchronized int m(int row) {
        return echoTails.get(row)[1];
    }

    public static synchronized int k(int row) {
        return echoTails.get(row)[2];
    }

    public static synchronized int r() {
        return measuredEchoTails.size();
    }

    public static synchronized int o(int row) {
        return measuredEchoTails.get(row)[0];
    }

    public static synchronized int p(int row) {
        return measuredEchoTails.get(row)[1];
    }

    public static synchronized int n(int row) {
        return measuredEchoTails.get(row)[2];
    }
}
