package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import org.norlevan.ngn.utils.AppLog;

import app.binding.VoiceChatBinding;

/**
 * The voice message recorder the chat screen opens while its talk button is held: it records at
 * once; "release to send" returns the recording's path (and the request's KEY_REQUEST_CODE) to
 * the chat, cancel drops it.
 */
public class ScreenVoiceChat extends BaseScreen {

    private VoiceChatBinding binding;
    private MediaRecorder recorder;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = VoiceChatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.release2SendView.setOnClickListener(v -> finishRecording(true));
        binding.cancelView.setOnClickListener(v -> finishRecording(false));
        startRecording();
    }

    private void startRecording() {
        file = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            binding.touchingStatus.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppLog.info("VOICECHAT recording failed: " + e);
            recorder = null;
        }
    }

    private void finishRecording(boolean send) {
        boolean recorded = false;
        if (recorder != null) {
            try {
                recorder.stop();
                recorded = true;
            } catch (RuntimeException e) {
                AppLog.info("VOICECHAT nothing recorded: " + e);
            }
            recorder.release();
            recorder = null;
        }
        if (send && recorded) {
            Intent result = new Intent();
            result.putExtra("KEY_REQUEST_CODE", getIntent().getIntExtra("KEY_REQUEST_CODE", 1116));
            result.putExtra("path", file.getAbsolutePath());
            setResult(RESULT_OK, result);
        } else {
            file.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }
}
