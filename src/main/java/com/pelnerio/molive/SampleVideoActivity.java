/*
 * Plays an RTSP stream into the layout's surface view. onCreate reads the stream URL from the
 * "URL" intent extra and registers surfaceCallback only when that URL is non-empty; playback
 * starts once the surface exists and stops when it is destroyed. When the decoder reports the
 * stream's frame size, the view's height is recomputed from its current width.
 */
package com.pelnerio.molive;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;

import com.norlevan.rtsp.RtspClient;
import com.norlevan.rtsp.codec.VideoDecodeThread;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.BaseScreen;

import app.binding.SurfaceBinding;

import org.norlevan.ngn.utils.AppLog;

public class SampleVideoActivity extends BaseScreen {
    /**
     * One client per activity instance; it is started and stopped by the surface callbacks below,
     * never in onCreate.
     */
    private RtspClient player = new RtspClient();
    private String videoPath;
    private Surface surface;
    private SurfaceBinding binding;
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            // The holder's surface is valid from this callback on, so playback is started here
            // rather than in onCreate.
            surface = holder.getSurface();

            // Listeners are set before play so that status and decoder events from the start of
            // the session reach them.
            player.setRtspListener(playerListener);
            player.setDecoderListener(decodeListener);
            player.play(surface, Uri.parse(videoPath), "", "", "rtsp-client-android");
            player.setPlayback(true, true);
        }

        @Override
        public void surfaceChanged(final SurfaceHolder surfaceHolder, final int i, final int i1, final int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Rendering cannot continue once the surface is gone, so a stream still running is
            // stopped here.
            if (player.isStreaming()) player.stop();
        }
    };

    private RtspClient.RtspListener playerListener = new RtspClient.RtspListener() {
        @Override
        public void onRtspStatusConnecting() {

        }

        @Override
        public void onRtspStatusConnected() {

        }

        @Override
        public void onRtspStatusDisconnected() {

        }

        @Override
        public void onRtspStatusFailed(String message) {

        }

        @Override
        public void onRtspStatusDisconnecting() {

        }

        @Override
        public void onRtspStatusFailedUnauthorized() {

        }
    };

    private VideoDecodeThread.VideoDecodeListener decodeListener = new VideoDecodeThread.VideoDecodeListener() {

        @Override
        public void onVideoDecoderStarted() {

        }

        @Override
        public void onVideoDecoderFailed(String message) {

        }

        @Override
        public void onVideoDecoderStopped() {

        }

        @Override
        public void onVideoDecoderFormatChanged(final int width, final int height) {
            // The decoder callback may arrive on a background thread, while layout params may only
            // be changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float ratio = (float) width / height;

                    // The cast requires the surface view's parent to be a RelativeLayout; any
                    // other parent type throws ClassCastException.
                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) binding.surfaceView.getLayoutParams());
                    // The height is derived from the view's current width, for example a 1080 px
                    // wide view showing 1280x720 video gives 1080 / 1.777 = 607 px. The params
                    // object is changed in place and then set back on the view.
                    params.height = (int) (binding.surfaceView.getWidth() / ratio);
                    binding.surfaceView.setLayoutParams(params);
                }
            });
        }

        @Override
        public void onVideoDecoderFirstFrameRendered() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.string_live_video);
        binding = (SurfaceBinding) DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.sample_vlc_video_layout, null, false);
        setContentView(binding.getRoot());
        videoPath = getIntent().getStringExtra("URL");
        // A null or empty extra returns early, so no surface callback is registered and nothing is
        // played.
        if (TextUtils.isEmpty(videoPath)) {
            AppLog.info("Opps! Empty live streaming URL!");
            return;
        }

        AppLog.info("Prepared mVideoPath: " + videoPath);
        binding.surfaceView.getHolder().addCallback(surfaceCallback);
    }
}
