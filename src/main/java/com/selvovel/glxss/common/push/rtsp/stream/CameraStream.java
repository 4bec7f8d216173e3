package com.selvovel.glxss.common.push.rtsp.stream;

import android.media.MediaCodec;
import android.view.Surface;

import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.push.StreamParam;
import com.selvovel.glxss.common.push.encoder.video.GetVideoData;
import com.selvovel.glxss.common.push.encoder.video.VideoEncoder;
import com.selvovel.glxss.common.push.encoder.video.input.Frame;
import com.selvovel.glxss.common.push.encoder.video.utils.FormatVideoEncoder;

import java.nio.ByteBuffer;

/**
 * The video of an RTSP stream: an H.264 encoder fed through its Surface or with NV21 frames
 * (StreamParam.mEnCodeType), whose output goes to the callback.
 */
public class CameraStream implements GetVideoData {
    private final onStreamDataCallback callback;
    private final VideoEncoder encoder = new VideoEncoder(this);
    private volatile boolean started;

    public CameraStream(StreamParam param, onStreamDataCallback callback) throws BaseException {
        this.callback = callback;
        FormatVideoEncoder format = param.mEnCodeType == StreamParam.EnCodeType.NV21
                ? FormatVideoEncoder.YUV420Dynamical : FormatVideoEncoder.SURFACE;
        if (!encoder.prepareVideoEncoder(param.width, param.height, param.frameRate, param.videoBitRate, 0, false, 2, format)) {
            throw new BaseException("can't encode " + param.width + "x" + param.height);
        }
    }

    public void start() {
        encoder.start();
        started = true;
        callback.onVideoStarted();
    }

    public boolean isStarted() {
        return started;
    }

    public Surface getInputSurface() {
        return encoder.getInputSurface();
    }

    public void addData(byte[] nv21) {
        encoder.inputYUVData(new Frame(nv21));
    }

    public void stop() {
        started = false;
        encoder.stop();
    }

    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps) {
        callback.onSpsPps(withoutStartCode(sps), withoutStartCode(pps));
    }

    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        onSpsPps(sps, pps);
    }

    @Override
    public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        callback.onH264Data(h264Buffer, info);
    }

    private static byte[] withoutStartCode(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        b.position(0);
        byte[] all = new byte[b.remaining()];
        b.get(all);
        int skip = 0;
        while (skip < all.length - 1 && all[skip] == 0) {
            skip++;
        }
        if (skip >= 2 && all[skip] == 1) {
            skip++;
        } else {
            skip = 0;
        }
        byte[] out = new byte[all.length - skip];
        System.arraycopy(all, skip, out, 0, out.length);
        return out;
    }
}
