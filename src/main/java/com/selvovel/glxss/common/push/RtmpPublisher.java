/*
 * Takes encoded AAC and H.264 output, wraps each buffer as FLV tag data and feeds it to
 * RtmpSender, or hands raw buffers to SrsFlvMuxer when useRtmpSender is false. prepareRtmp builds
 * the encoders, plus the microphone when audio is enabled, and sets up the transport. start opens
 * the URL and then starts the audio encoder, the microphone and the video encoder in that order,
 * and stop releases them all. The class is the callback target for every producer: PCM goes to
 * inputPCMData, codec formats arrive at onAudioFormat and onSpsPps as non-droppable config tags
 * with dts 0, and frames arrive at getAacData and getVideoData. Both frame paths share
 * firstFrameTime through sinceFirstFrame, and connected is kept up to date by the listener that
 * initTransport builds.
 */
package com.selvovel.glxss.common.push;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.selvovel.glxss.common.push.encoder.audio.AudioEncoder;
import com.selvovel.glxss.common.push.encoder.audio.GetAacData;
import com.selvovel.glxss.common.push.encoder.audio.GetMicrophoneData;
import com.selvovel.glxss.common.push.encoder.audio.MicrophoneManager;
import com.selvovel.glxss.common.push.encoder.video.GetVideoData;
import com.selvovel.glxss.common.push.encoder.video.VideoEncoder;
import com.selvovel.glxss.common.push.encoder.video.input.Frame;
import com.selvovel.glxss.common.push.encoder.video.utils.FormatVideoEncoder;
import com.selvovel.glxss.common.push.rtmp.FlvData;
import com.selvovel.glxss.common.push.rtmp.RtmpConnectionListener;
import com.selvovel.glxss.common.push.rtmp.RtmpSender;
import com.selvovel.glxss.common.push.rtmp.net.ConnectCheckerRtmp;
import com.selvovel.glxss.common.push.rtmp.net.SrsFlvMuxer;
import com.selvovel.glxss.common.push.rtmp.v2.Packager;
import com.selvovel.glxss.common.utils.LogUtil;

import java.nio.ByteBuffer;

public class RtmpPublisher implements GetAacData, GetMicrophoneData, GetVideoData {
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private MicrophoneManager microphoneManager;
    private SrsFlvMuxer flvMuxer;

    private StreamParam streamParam;

    /**
     * Picks the transport; because it is declared true, the RtmpSender branches are the ones
     * taken.
     */
    private static final Boolean useRtmpSender = true;
    /**
     * Written only by the listener callbacks in initTransport and read by isConnected on the
     * RtmpSender path.
     */
    private boolean connected;
    private RtmpSender rtmpSender;
    private RtmpConnectionListener connectionListener;
    /**
     * Stream zero points in ms; 0 means unset, and stop resets all three.
     */
    private long videoStartTime;
    private long audioStartTime;
    private long firstFrameTime;

    /**
     * Kept so that prepareRtmp can rebuild the transport with the same checker after stop has
     * nulled rtmpSender.
     */
    private ConnectCheckerRtmp connectChecker;

    public RtmpPublisher(ConnectCheckerRtmp connectChecker) {
        // The transport exists from construction on, but start also reads streamParam, so
        // prepareRtmp must succeed first.
        initTransport(connectChecker);
    }

    @Override
    public void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        if (!useRtmpSender) {
            if (flvMuxer.isConnected()) {
                flvMuxer.sendAudio(aacBuffer, info);
            }
        } else {
            // The zero point is the first audio frame's time in ms less the time since the first
            // frame of either stream arrived, so audio and video both count from that frame even
            // though the encoders stamp with different clocks; a zero point of exactly 0 leaves it
            // unset, so the next frame sets it again.
            if (audioStartTime == 0) audioStartTime = info.presentationTimeUs / 1000 - sinceFirstFrame();
            // Two bytes ahead of the raw AAC frame hold the FLV audio tag header written at offset
            // 0, so a 200-byte frame gives a 202-byte array; the flag is true only for the csd-0
            // config tag in onAudioFormat.
            int size = aacBuffer.remaining() + 2;
            byte[] audio = new byte[size];
            // This copy moves aacBuffer's position to its limit, which consumes the frame.
            aacBuffer.get(audio, 2, aacBuffer.remaining());
            Packager.FLVPackager.fillFlvAudioTag(audio, 0, false);
            FlvData flvData = new FlvData();
            // Frames are marked droppable, while the config tags from onAudioFormat and onSpsPps
            // are not.
            flvData.droppable = true;
            flvData.byteBuffer = audio;
            flvData.size = audio.length;
            // Timestamps are ms relative to that zero point, e.g. 2,000,500 us with a start
            // of 2000 ms gives dts 0, and 2,021,833 us gives 21.
            flvData.dts = info.presentationTimeUs / 1000 - audioStartTime;
            // In FLV, 8 is the audio tag type and 9 is the video tag type.
            flvData.flvTagType = 8;
            if (rtmpSender != null) {
                rtmpSender.feed(flvData, 8);
            }
        }
    }

    /**
     * Returns null before prepareRtmp or after stop, because videoEncoder is null then.
     */
    public Surface getEncodeSurface() {
        if (videoEncoder != null) {
            return videoEncoder.getInputSurface();
        }
        return null;
    }

    @Override
    public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        if (!useRtmpSender) {
            if (flvMuxer.isConnected()) {
                flvMuxer.sendVideo(h264Buffer, info);
            }
        } else {
            // Video's zero point is set the same way, so the two dts timelines stay aligned.
            if (videoStartTime == 0) videoStartTime = info.presentationTimeUs / 1000 - sinceFirstFrame();
            // 00 00 01 gives a start code of 3, 00 00 00 01 gives 4, and any other prefix leaves
            // 0, so the buffer is read as starting at the NAL header; bytes 0 to 3 are read by
            // absolute index.
            int startcode = 0;
            if (h264Buffer.get(0) == 0x00 && h264Buffer.get(1) == 0x00 ) {
                if( h264Buffer.get(2) == 0x01 ) {
                    startcode = 3;
                } else if( h264Buffer.get(2) == 0x00 && h264Buffer.get(3) == 0x01 ) {
                    startcode = 4;
                }
            }

            /* extract NAL type in first byte */
            int type = h264Buffer.get(startcode) & 0x1f;
            // Nine bytes are reserved ahead of the payload for the FLV video tag header; the NAL
            // unit follows its 4-byte length without the Annex-B start code.
            int naluSize = info.size - startcode;
            // For example, info.size 1004 with a 4-byte start code gives naluSize 1000 and a
            // 1009-byte array.
            byte[] video = new byte[naluSize + 9];
            // Skips the start code so that the copy begins at the NAL header byte.
            h264Buffer.position(h264Buffer.position() + startcode);
            h264Buffer.get(video, 9, naluSize);
            Packager.FLVPackager.fillFlvVideoTag(video, 0, false, type == 5, naluSize);
            FlvData flvData = new FlvData();
            flvData.droppable = true;
            flvData.byteBuffer = video;
            flvData.size = video.length;
            flvData.dts = (info.presentationTimeUs / 1000) - videoStartTime;
            flvData.flvTagType = 9;
            // The raw NAL type is passed on to the sender along with the tag.
            flvData.videoFrameType = type;
            if (rtmpSender != null) {
                rtmpSender.feed(flvData, 6);
            }

        }
    }

    /** Ms since the first audio or video frame reached this publisher; 0 for that frame. */
    private synchronized long sinceFirstFrame() {
        // nanoTime is monotonic, so wall-clock changes can't shift the offsets; the method is
        // synchronized so that only one caller can find firstFrameTime at 0 and set it.
        long now = System.nanoTime() / 1000000;
        if (firstFrameTime == 0) firstFrameTime = now;
        return now - firstFrameTime;
    }

    @Override
    public void inputPCMData(byte[] buffer, int size, int channel) {
        // PCM is dropped when audio is disabled or after stop has nulled the encoder.
        if (audioEncoder != null) {
            audioEncoder.inputPCMData(buffer, size, channel);
        }
    }

    public void inputYUVData(Frame frame) {
        // Needs prepareRtmp first, because videoEncoder is null before it and after stop.
        videoEncoder.inputYUVData(frame);
    }

    public boolean isConnected() {
        if (useRtmpSender) {
            // On this path the value reflects only the last listener callback, not whether the
            // encoders are running.
            return connected;
        } else {
            return flvMuxer != null && videoEncoder != null && flvMuxer.isConnected() && videoEncoder.isRunning();
        }
    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {
        if (!useRtmpSender) {
            return;
        }
        // csd-0 holds the AAC AudioSpecificConfig; it is sent with a 2-byte tag header, marked
        // non-droppable and stamped with dts 0.
        ByteBuffer audioInfo = mediaFormat.getByteBuffer("csd-0");
        int size = audioInfo.remaining() + 2;
        byte[] audio = new byte[size];
        audioInfo.get(audio, 2, audioInfo.remaining());
        Packager.FLVPackager.fillFlvAudioTag(audio, 0, true);
        FlvData firstFlvData = new FlvData();
        firstFlvData.droppable = false;
        firstFlvData.byteBuffer = audio;
        firstFlvData.size = audio.length;
        firstFlvData.dts = 0;
        firstFlvData.flvTagType = 8;
        if (rtmpSender != null) {
            rtmpSender.feed(firstFlvData, 8);
        }
    }

    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps) {
        if (!useRtmpSender) {
            if (flvMuxer != null) {
                flvMuxer.setSpsPPs(sps, pps);
            }
        } else {
            // The AVC configuration record comes from the encoder's output format, not from the
            // sps and pps arguments. Five tag-header bytes precede it, so a 40-byte record gives
            // 45 bytes. Both flags are true, whereas frames pass false and the result of the IDR
            // test.
            byte[] avccfg = Packager.H264Packager.generateAVCDecoderConfigurationRecord(videoEncoder.getFormat());
            int size = avccfg.length + 5;
            byte[] video = new byte[size];
            Packager.FLVPackager.fillFlvVideoTag(video, 0, true, true, avccfg.length);
            System.arraycopy(avccfg, 0, video, 5, avccfg.length);
            FlvData firstFlvData = new FlvData();
            firstFlvData.droppable = false;
            firstFlvData.byteBuffer = video;
            firstFlvData.size = video.length;
            firstFlvData.dts = 0;
            firstFlvData.flvTagType = 9;
            // 5 matches the IDR NAL type that getVideoData uses to mark keyframes.
            firstFlvData.videoFrameType = 5;
            if (rtmpSender != null) {
                rtmpSender.feed(firstFlvData, 6);
            }
        }
    }

    /**
     * Parameter sets that include a VPS are ignored, and no tag is sent for them.
     */
    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {

    }

    public boolean prepareRtmp(StreamParam param) {
        // Each call builds new encoders and replaces any it already held.
        videoEncoder = new VideoEncoder(this);
        streamParam = param;
        if (streamParam.isEnableAudio()) {
            audioEncoder = new AudioEncoder(this);
            microphoneManager = new MicrophoneManager(this);
            microphoneManager.createMicrophone(streamParam.samplingRate,
                    streamParam.mAudioChannel == 1,
                    false, false);
        }
        // NV21 uses the byte-buffer YUV path fed by inputYUVData; every other type encodes from
        // the input surface.
        FormatVideoEncoder formatVideoEncoder = (streamParam.mEnCodeType == StreamParam.EnCodeType.NV21 ?
                FormatVideoEncoder.YUV420Dynamical
                :FormatVideoEncoder.SURFACE);

        boolean videoPrepared = videoEncoder.prepareVideoEncoder(streamParam.width, streamParam.height, streamParam.frameRate,
                streamParam.videoBitRate, 0, false, 2, formatVideoEncoder);
        boolean audioPrepared = true;
        if (streamParam.isEnableAudio()) {
            audioPrepared = audioEncoder.prepareAudioEncoder(streamParam.audioBitRate, streamParam.samplingRate,
                    (streamParam.mAudioChannel == 1),
                    (microphoneManager != null ? microphoneManager.getMaxInputSize() : 4 * 1024));
        }
        boolean result = videoPrepared && audioPrepared;
        // On failure only the microphone is released; the encoders stay assigned until stop.
        if (!result) {
            if (microphoneManager != null && microphoneManager.isCreated()) {
                microphoneManager.stop();
                microphoneManager = null;
            }
        }
        if (result) {
            if (useRtmpSender) {
                // stop nulls rtmpSender, so this rebuilds both the sender and a new listener,
                // using the checker stored at construction.
                if (rtmpSender == null) {
                    initTransport(connectChecker);
                }
                rtmpSender.prepare(streamParam);
                rtmpSender.setConnectionListener(connectionListener);
            } else {
                flvMuxer.setSampleRate(streamParam.samplingRate);
                flvMuxer.setVideoResolution(streamParam.width, streamParam.height);
                flvMuxer.setIsStereo(true);
            }
        }
        return result;
    }


    public void setAuthorization(String user, String password) {
        if (useRtmpSender) {
            // On the RtmpSender path the credentials are ignored and only a warning is logged.
            LogUtil.w("Coming soon");
        } else {
            flvMuxer.setAuthorization(user, password);
        }
    }

    public void start(String url) throws Exception {
        if (useRtmpSender) {
            rtmpSender.start(url);
        } else {
            if (!flvMuxer.isConnected()) {
                flvMuxer.start(url);
            } else {
                // Only the muxer path rejects a second start on a live connection.
                throw new Exception(url + " is already started");
            }
        }
        // The audio encoder starts before the microphone, so PCM always finds an encoder to take
        // it; video starts last.
        if (streamParam.isEnableAudio()) {
            if (audioEncoder != null && !audioEncoder.isRunning()) {
                audioEncoder.start();
            }
        }
        if (streamParam.isEnableAudio()) {
            if (microphoneManager != null) {
                microphoneManager.start();
            }
        }
        if (videoEncoder != null && !videoEncoder.isRunning()) {
            videoEncoder.start();
        }
    }

    /**
     * Releases capture first so no more PCM reaches the stopped encoders. Everything is nulled, so
     * prepareRtmp is needed again; with RtmpSender the transport is destroyed and prepareRtmp
     * recreates it.
     */
    public void stop() {
        if (microphoneManager != null && microphoneManager.isCreated()) {
            microphoneManager.stop();
            microphoneManager = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder = null;
        }
        // A restart after prepareRtmp starts new timelines.
        audioStartTime = 0;
        videoStartTime = 0;
        firstFrameTime = 0;
        // On this path the sender is stopped and then destroyed, and the next prepareRtmp
        // recreates it.
        if (useRtmpSender) {
            if (rtmpSender != null) {
                rtmpSender.stop();
                rtmpSender.destroy();
                rtmpSender = null;
            }
        } else {
            if (flvMuxer != null) {
                flvMuxer.stop();
                flvMuxer = null;
            }
        }
    }

    /**
     * The listener callbacks update connected and forward each event to the stored checker,
     * skipping it when the checker is null.
     */
    private void initTransport(final ConnectCheckerRtmp connectChecker) {
        if (useRtmpSender) {
            this.connectChecker = connectChecker;
            rtmpSender = new RtmpSender();
            connectionListener = new RtmpConnectionListener() {
                @Override
                public void onOpenConnectionResult(int result) {
                    // connected becomes true whatever value result has.
                    connected = true;
                    if (RtmpPublisher.this.connectChecker != null) {
                        RtmpPublisher.this.connectChecker.onConnectionSuccessRtmp();
                    }
                }

                @Override
                public void onWriteError(int error) {
                    connected = false;
                    if (RtmpPublisher.this.connectChecker != null) {
                        RtmpPublisher.this.connectChecker.onConnectionFailedRtmp("Rtmp error code = " + error);
                    }
                }

                @Override
                public void onCloseConnectionResult(int result) {
                    connected = false;
                    if (RtmpPublisher.this.connectChecker != null) {
                        RtmpPublisher.this.connectChecker.onDisconnectRtmp();
                    }
                }
            };
        } else {
            flvMuxer = new SrsFlvMuxer(connectChecker);
        }
    }
}
