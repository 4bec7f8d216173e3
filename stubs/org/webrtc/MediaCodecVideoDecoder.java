// Stand-in for org.webrtc.MediaCodecVideoDecoder of the app's WebRTC build (native media engine, not served):
// whether the device has a hardware H265 decoder, read from Android's MediaCodecList.
package org.webrtc;

public class MediaCodecVideoDecoder {
    public static boolean isH265HwSupported() {
        return MediaCodecVideoEncoder.hasHardwareCodec(false, "video/hevc");
    }
}
