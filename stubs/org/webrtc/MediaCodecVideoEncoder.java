// Stand-in for org.webrtc.MediaCodecVideoEncoder of the app's WebRTC build (native media engine, not served): what
// the device's video encoders can do, read from Android's MediaCodecList.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {
    public static boolean isH264HwSupported() {
        return hasHardwareCodec(true, "video/avc");
    }

    public static boolean isH265HwSupported() {
        return hasHardwareCodec(true, "video/hevc");
    }

    public static boolean isVp9HwSupported() {
        return hasHardwareCodec(true, "video/x-vnd.on2.vp9");
    }

    public static boolean isQualcommChip() {
        return hasEncoderNamed("OMX.qcom.", "c2.qti.");
    }

    public static boolean isExynosChip() {
        return hasEncoderNamed("OMX.Exynos.", "c2.exynos.");
    }

    public static boolean isIntelChip() {
        return hasEncoderNamed("OMX.Intel.", "c2.intel.");
    }

    public static boolean isMediatekChip() {
        return hasEncoderNamed("OMX.MTK.", "c2.mtk.");
    }

    /** Whether a hardware encoder (or decoder) for the MIME type is on the device. */
    static boolean hasHardwareCodec(boolean encoder, String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() == encoder && info.isHardwareAccelerated()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasEncoderNamed(String... prefixes) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String prefix : prefixes) {
                if (info.isEncoder() && info.getName().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
