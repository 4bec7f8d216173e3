// Stand-in for the doubango engine's codec ids (org.doubango.tinyWRAP, not served). The app keeps its enabled
// codecs as a mask of these values (MEDIA_CODECS.V1), so each value is one bit.
package org.doubango.tinyWRAP;

public enum tmedia_codec_id_t {
    tmedia_codec_id_h264_bp(1),
    tmedia_codec_id_h265_bp(1 << 1);

    private final int value;

    tmedia_codec_id_t(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
