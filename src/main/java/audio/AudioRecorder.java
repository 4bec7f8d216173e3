package audio;

import android.media.MediaRecorder;

import java.io.File;

/** Records the microphone to an AAC file in an MPEG-4 container (.m4a). */
public class AudioRecorder extends BaseRecorder {

    private MediaRecorder mediaRecorder;

    @Override
    public void start() {
        if (recording) {
            return;
        }
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            if (listener != null) listener.onPrepared();
            mediaRecorder.start();
        } catch (Exception e) {
            release();
            if (listener != null) listener.onError(String.valueOf(e.getMessage()));
            return;
        }
        recording = true;
        if (listener != null) listener.onStart();
    }

    @Override
    public void stop(boolean cancel) {
        if (!recording) {
            return;
        }
        recording = false;
        boolean saved = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was recorded yet
            saved = false;
        }
        release();
        if (cancel || !saved) {
            new File(outputPath).delete();
        }
        if (cancel || listener == null) {
            return;
        }
        if (saved) listener.onSuccess();
        else listener.onFailure();
    }

    private void release() {
        mediaRecorder.release();
        mediaRecorder = null;
    }
}
