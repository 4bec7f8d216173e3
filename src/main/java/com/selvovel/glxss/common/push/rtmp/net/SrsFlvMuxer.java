package com.selvovel.glxss.common.push.rtmp.net;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.selvovel.glxss.common.push.rtmp.FlvData;
import com.selvovel.glxss.common.push.rtmp.RtmpConnectionListener;
import com.selvovel.glxss.common.push.rtmp.RtmpSender;
import com.selvovel.glxss.common.push.rtmp.v2.Packager;
import com.selvovel.glxss.common.utils.LogUtil;

import java.nio.ByteBuffer;

/**
 * Muxes raw H.264 access units and AAC frames into FLV tags and publishes them over RTMP
 * (RtmpSender), reporting the connection to a ConnectCheckerRtmp.
 */
public class SrsFlvMuxer {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private final ConnectCheckerRtmp connectChecker;
    private final RtmpSender sender = new RtmpSender();
    private volatile boolean connected;
    private int sampleRate = 44100;
    private boolean stereo;
    private int width;
    private int height;
    private long videoStart;
    private long audioStart;
    private boolean audioHeaderSent;

    public SrsFlvMuxer(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
        sender.setConnectionListener(new RtmpConnectionListener() {
            @Override
            public void onOpenConnectionResult(int result) {
                connected = true;
                connectChecker.onConnectionSuccessRtmp();
            }

            @Override
            public void onWriteError(int error) {
                connected = false;
                connectChecker.onConnectionFailedRtmp("Rtmp error code = " + error);
            }

            @Override
            public void onCloseConnectionResult(int result) {
                connected = false;
                connectChecker.onDisconnectRtmp();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setIsStereo(boolean stereo) {
        this.stereo = stereo;
    }

    public void setVideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** RTMP authentication is not supported by this muxer. */
    public void setAuthorization(String user, String password) {
        LogUtil.w("SrsFlvMuxer", "RTMP authentication is not supported");
    }

    public void start(String url) {
        videoStart = 0;
        audioStart = 0;
        audioHeaderSent = false;
        sender.start(url);
    }

    public void stop() {
        sender.destroy();
        connected = false;
    }

    /** Sends the AVC sequence header made of sps and pps (each with its start code). */
    public void setSpsPPs(ByteBuffer sps, ByteBuffer pps) {
        MediaFormat format = new MediaFormat();
        format.setByteBuffer("csd-0", sps);
        format.setByteBuffer("csd-1", pps);
        byte[] config = Packager.H264Packager.generateAVCDecoderConfigurationRecord(format);
        byte[] tag = new byte[config.length + 5];
        Packager.FLVPackager.fillFlvVideoTag(tag, 0, true, true, config.length);
        System.arraycopy(config, 0, tag, 5, config.length);
        feed(tag, 0, 9, false, RtmpSender.FROM_VIDEO);
    }

    /** Sends one access unit (Annex-B, one NAL unit after its start code). */
    public void sendVideo(ByteBuffer h264, MediaCodec.BufferInfo info) {
        int start = h264.position();
        int startCode = h264.get(start + 2) == 1 ? 3 : 4;
        int length = info.size - startCode;
        int type = h264.get(start + startCode) & 0x1f;
        byte[] tag = new byte[length + 9];
        h264.position(start + startCode);
        h264.get(tag, 9, length);
        Packager.FLVPackager.fillFlvVideoTag(tag, 0, false, type == 5, length);
        if (videoStart == 0) {
            videoStart = info.presentationTimeUs / 1000;
        }
        feed(tag, info.presentationTimeUs / 1000 - videoStart, 9, true, RtmpSender.FROM_VIDEO);
    }

    /** Sends one raw AAC frame, after the AAC sequence header for the sample rate and channels. */
    public void sendAudio(ByteBuffer aac, MediaCodec.BufferInfo info) {
        if (!audioHeaderSent) {
            int index = 4;
            for (int i = 0; i < SAMPLE_RATES.length; i++) {
                if (SAMPLE_RATES[i] == sampleRate) {
                    index = i;
                }
            }
            int config = (2 << 11) | (index << 7) | ((stereo ? 2 : 1) << 3);
            byte[] header = {0, 0, (byte) (config >> 8), (byte) config};
            Packager.FLVPackager.fillFlvAudioTag(header, 0, true);
            feed(header, 0, 8, false, RtmpSender.FROM_AUDIO);
            audioHeaderSent = true;
        }
        byte[] tag = new byte[aac.remaining() + 2];
        aac.get(tag, 2, aac.remaining());
        Packager.FLVPackager.fillFlvAudioTag(tag, 0, false);
        if (audioStart == 0) {
            audioStart = info.presentationTimeUs / 1000;
        }
        feed(tag, info.presentationTimeUs / 1000 - audioStart, 8, true, RtmpSender.FROM_AUDIO);
    }

    private void feed(byte[] tag, long dts, int tagType, boolean droppable, int from) {
        FlvData data = new FlvData();
        data.byteBuffer = tag;
        data.size = tag.length;
        data.dts = dts;
        data.flvTagType = tagType;
        data.droppable = droppable;
        sender.feed(data, from);
    }
}
