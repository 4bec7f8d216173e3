package com.selvovel.glxss.common.push.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.selvovel.glxss.common.push.StreamParam;
import com.selvovel.glxss.common.push.encoder.audio.AudioEncoder;
import com.selvovel.glxss.common.push.encoder.audio.GetAacData;
import com.selvovel.glxss.common.push.encoder.audio.GetMicrophoneData;
import com.selvovel.glxss.common.push.encoder.audio.MicrophoneManager;
import com.selvovel.glxss.common.push.encoder.video.GetVideoData;
import com.selvovel.glxss.common.push.encoder.video.VideoEncoder;
import com.selvovel.glxss.common.push.encoder.video.utils.FormatVideoEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records a video to an MP4 file: frames drawn into its encoder Surface, and the microphone when
 * the StreamParam enables audio. The recorded PCM is also handed to an AudioCallback.
 */
public class MP4RecordClient implements GetVideoData, GetAacData, GetMicrophoneData {

    public interface AudioCallback {
        /** Once, before the first data: the largest chunk size. */
        void init(int size);

        void onData(byte[] data, int length);
    }

    private final RecordController controller = new RecordController();
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private MicrophoneManager microphone;
    private AudioCallback audioCallback;
    private boolean audioInitSent;

    public boolean prepare(StreamParam param) {
        videoEncoder = new VideoEncoder(this);
        FormatVideoEncoder format = FormatVideoEncoder.SURFACE;
        boolean ok = videoEncoder.prepareVideoEncoder(param.width, param.height, param.frameRate, param.videoBitRate, 0, false, 2, format);
        if (ok && param.isEnableAudio()) {
            boolean stereo = param.mAudioChannel == 2;
            microphone = new MicrophoneManager(this);
            microphone.createMicrophone(param.samplingRate, stereo, false, false);
            audioEncoder = new AudioEncoder(this);
            ok = microphone.isCreated()
                    && audioEncoder.prepareAudioEncoder(param.audioBitRate, param.samplingRate, stereo, microphone.getMaxInputSize());
        }
        if (!ok) {
            stop();
        }
        return ok;
    }

    public void setAudioCallback(AudioCallback audioCallback) {
        this.audioCallback = audioCallback;
    }

    public void start(String path, RecordController.Listener listener) throws IOException {
        controller.startRecord(path, audioEncoder != null, listener);
        videoEncoder.start();
        if (audioEncoder != null) {
            audioEncoder.start();
            microphone.start();
        }
    }

    public Surface getEncodeSurface() {
        return videoEncoder != null ? videoEncoder.getInputSurface() : null;
    }

    public void pauseRecord() {
        controller.pauseRecord();
    }

    public void resumeRecord() {
        controller.resumeRecord();
    }

    public String getVideoPath() {
        return controller.getOutputPath();
    }

    public void stop() {
        if (microphone != null) {
            microphone.stop();
            microphone = null;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        controller.stopRecord();
    }

    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps) {
        controller.setVideoFormat(videoEncoder.getFormat());
    }

    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        controller.setVideoFormat(videoEncoder.getFormat());
    }

    @Override
    public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        controller.recordVideo(h264Buffer, info);
    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {
        controller.setAudioFormat(mediaFormat);
    }

    @Override
    public void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        controller.recordAudio(aacBuffer, info);
    }

    @Override
    public void inputPCMData(byte[] buffer, int size, int channel) {
        AudioCallback callback = audioCallback;
        if (callback != null) {
            if (!audioInitSent) {
                callback.init(buffer.length);
                audioInitSent = true;
            }
            callback.onData(buffer, size);
        }
        AudioEncoder encoder = audioEncoder;
        if (encoder != null) {
            encoder.inputPCMData(buffer, size, channel);
        }
    }
}
