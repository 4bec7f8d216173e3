package org.norlevan.ngn.utils;

/**
 * Default values of the engine settings, used when a key has not been stored yet.
 */
public final class ConfigDefaults {
    /** Default of NETWORK_SIP_OVER_TLS and of USE_SIP_OVER_TLS: SIP goes over TLS only when asked. */
    public static final boolean DEFAULT_SIP_OVER_TLS = false;
    public static final boolean USE_SIP_OVER_TLS = DEFAULT_SIP_OVER_TLS;
    /** Default of AUDIO_LOW_LATENCY. */
    public static final boolean DEFAULT_AUDIO_LOW_LATENCY = false;
    public static final boolean AUDIO_LOW_LATENCY = DEFAULT_AUDIO_LOW_LATENCY;
    /** Default of MEDIA_BITRATE_MODE. */
    public static final String DEFAULT_BITRATE_MODE = "0";
    /** Default of MISC_SCREENSHARE_MODE: 0 plain capture, 1 scaled capture, 2 rendered capture (API 28+). */
    public static final int DEFAULT_SCREENSHARE_MODE = 1;
    /** Defaults of QOS_VIDEOSIZE_P2P and QOS_VIDEOSIZE_MEETING: profile 0 picks the size automatically. */
    public static final int DEFAULT_P2P = 0;
    public static final int DEFAULT_MEETING = 0;
    /** Default of AUTO_OPEN_EXTERNAL_CAMERA. */
    public static final boolean autoOpenExternalCamera = false;

    private ConfigDefaults() {
    }
}
