// Stand-in for org.webrtc.voiceengine.WebRtcAudioManager of the app's WebRTC build (native voice engine, not
// served): the device's audio output sample rate and buffer size, from Android's AudioManager.
package org.webrtc.voiceengine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.webrtc.ContextUtils;

public class WebRtcAudioManager {
    private final AudioManager audioManager;

    public WebRtcAudioManager() {
        Context context = ContextUtils.getApplicationContext();
        audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int GetDeviceSampleRate() {
        String rate = audioManager == null ? null : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return rate == null ? WebRtcAudioUtils.getDefaultSampleRateHz() : Integer.parseInt(rate);
    }

    public int GetOutputBufferSize() {
        String frames = audioManager == null ? null : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (frames != null) {
            return Integer.parseInt(frames);
        }
        // Without the property: the smallest mono 16-bit track buffer, in frames.
        return AudioTrack.getMinBufferSize(GetDeviceSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT) / 2;
    }
}
