package com.selvovel.glxss.common.push.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.selvovel.glxss.common.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes an MP4 file from an H.264 and (optionally) an AAC stream: starts the muxer once the
 * tracks' formats are known, begins at a key frame, leaves out what comes while paused and
 * closes the gap, and reports each status change.
 */
public class RecordController {
    private static final String TAG = "RecordController";

    public enum Status {
        STARTED, RECORDING, PAUSED, RESUMED, STOPPED
    }

    public interface Listener {
        void onStatusChange(Status status);
    }

    private MediaMuxer muxer;
    private Listener listener;
    private Status status = Status.STOPPED;
    private boolean expectAudio;
    private boolean muxerStarted;
    private boolean keyFrameWritten;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private long pauseStartUs;
    private long pausedUs;
    private String outputPath;

    public synchronized void startRecord(String path, boolean expectAudio, Listener listener) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.outputPath = path;
        this.expectAudio = expectAudio;
        this.listener = listener;
        muxerStarted = false;
        keyFrameWritten = false;
        videoTrack = audioTrack = -1;
        pausedUs = 0;
        setStatus(Status.STARTED);
    }

    public synchronized void setVideoFormat(MediaFormat format) {
        if (muxer != null && videoTrack < 0) {
            videoTrack = muxer.addTrack(format);
            startMuxerWhenReady();
        }
    }

    public synchronized void setAudioFormat(MediaFormat format) {
        if (muxer != null && expectAudio && audioTrack < 0) {
            audioTrack = muxer.addTrack(format);
            startMuxerWhenReady();
        }
    }

    private void startMuxerWhenReady() {
        if (!muxerStarted && videoTrack >= 0 && (!expectAudio || audioTrack >= 0)) {
            muxer.start();
            muxerStarted = true;
            setStatus(Status.RECORDING);
        }
    }

    public synchronized void recordVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (status != Status.RECORDING) {
            return;
        }
        if (!keyFrameWritten && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
            return;
        }
        keyFrameWritten = true;
        write(videoTrack, data, info);
    }

    public synchronized void recordAudio(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (status == Status.RECORDING && keyFrameWritten && audioTrack >= 0) {
            write(audioTrack, data, info);
        }
    }

    private void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo shifted = new MediaCodec.BufferInfo();
        shifted.set(info.offset, info.size, info.presentationTimeUs - pausedUs, info.flags);
        try {
            muxer.writeSampleData(track, data, shifted);
        } catch (IllegalArgumentException | IllegalStateException e) {
            LogUtil.w(TAG, e);
        }
    }

    public synchronized void pauseRecord() {
        if (status == Status.RECORDING) {
            pauseStartUs = System.nanoTime() / 1000;
            setStatus(Status.PAUSED);
        }
    }

    public synchronized void resumeRecord() {
        if (status == Status.PAUSED) {
            pausedUs += System.nanoTime() / 1000 - pauseStartUs;
            setStatus(Status.RESUMED);
            setStatus(Status.RECORDING);
        }
    }

    public synchronized void stopRecord() {
        if (muxer != null) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                LogUtil.w(TAG, e);
            }
            muxer.release();
            muxer = null;
        }
        if (status != Status.STOPPED) {
            setStatus(Status.STOPPED);
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    private void setStatus(Status status) {
        this.status = status;
        if (listener != null) {
            listener.onStatusChange(status);
        }
    }
}
