package com.selvovel.glxss.common.push.encoder.video.utils;

import android.media.MediaCodecInfo;

/** How frames reach the video encoder: through its Surface, or as YUV of a given layout. */
public enum FormatVideoEncoder {
    YUV420PLANAR(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar),
    YUV420SEMIPLANAR(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
    /** YUV in whichever of the two layouts the encoder supports. */
    YUV420Dynamical(0),
    SURFACE(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

    private final int formatCodec;

    FormatVideoEncoder(int formatCodec) {
        this.formatCodec = formatCodec;
    }

    public int getFormatCodec() {
        return formatCodec;
    }
}
