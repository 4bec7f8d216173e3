/*
 * Chooses an audio capture sample rate once, in the constructor, and derives mono 16-bit PCM
 * buffer sizes from it, which the getters then return unchanged. The rate comes from a device
 * check first, then from the AUDIO_SAMPLE_RATE preference, and, when that preference is 0, from
 * the platform output rate or the WebRTC default. From the rate it computes a 10 ms chunk size and
 * an AudioRecord buffer size that is never smaller than that chunk.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.util.Log;

import app.chat.ui.DeviceQuirks;
import camera.StreamerLogger;

public class AudioConfig {
    private int minBufferSize;
    private int bufferSizeInBytes;
    private int byteBufferCapacity;
    private int sampleRate;
    private RecordingState state;

    public AudioConfig(Context context) {
        init(context);
    }

    /**
     * Reads the output sample rate that the AudioManager reports, using the application-wide
     * context. When the property is absent it falls back to the WebRTC default rate, and a
     * non-numeric value throws NumberFormatException.
     */
    public static int getOutputSampleRate() {

        Context context = app.notification.AppContext.getAppContext();

        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        String sampleRateString = audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
        return (sampleRateString == null) ? org.webrtc.voiceengine.WebRtcAudioUtils.getDefaultSampleRateHz() :
                Integer.parseInt(sampleRateString);
    }

    private void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference is stored as a string: the default "0" selects automatic detection, and
        // any other number is used directly as the rate.
        int shouldSample = Integer.valueOf(prefs.getString("AUDIO_SAMPLE_RATE", "0"));
        // The device check comes before the preference, so on this device the rate is always the
        // WebRTC default.
        if (DeviceQuirks.isT1100GDevice()) {
            sampleRate = org.webrtc.voiceengine.WebRtcAudioUtils.getDefaultSampleRateHz();
        } else if (shouldSample == 0) {
            if (org.webrtc.voiceengine.WebRtcAudioUtils.runningOnJellyBeanMR1OrHigher()) {
                sampleRate = getOutputSampleRate();
            } else {
                sampleRate = org.webrtc.voiceengine.WebRtcAudioUtils.getDefaultSampleRateHz();
            }
        } else {
            sampleRate = shouldSample;
        }

        final int AUDIO_NUM_CHANNEL = 1;
        final int BUFFERS_PER_SECOND = 100;
        final int BITS_PER_SAMPLE = 16;
        final int BUFFER_SIZE_FACTOR = 1;
        int bytesPerFrame = (BITS_PER_SAMPLE * AUDIO_NUM_CHANNEL) / 8;
        // Each buffer holds 10 ms of audio: at 48000 Hz that is 480 frames of 2 bytes each, so
        // byteBufferCapacity is 960.
        int framesPerBuffer = sampleRate / BUFFERS_PER_SECOND;
        byteBufferCapacity = bytesPerFrame * framesPerBuffer;

        Log.e("mydelay", "AUDIO_NUM_CHANNEL=" + AUDIO_NUM_CHANNEL +
                ", BITS_PER_SAMPLE=" + BITS_PER_SAMPLE +
                ", mSampleRate=" + sampleRate +
                ", bytesPerFrame=" + bytesPerFrame +
                ", framesPerBuffer=" + framesPerBuffer +
                ", BUFFERS_PER_SECOND=" + BUFFERS_PER_SECOND +
                ", mByteBufferCapacity=" + byteBufferCapacity);

        minBufferSize =
                AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
        // A failure is only logged, and the error code stays in minBufferSize.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e("LiveAudioRecorder", "AudioRecord.getMinBufferSize failed: " + minBufferSize);
        }
        // Error codes are negative, so on failure the max falls back to byteBufferCapacity;
        // otherwise a platform minimum of, say, 3840 wins over 960.
        bufferSizeInBytes = Math.max(BUFFER_SIZE_FACTOR * minBufferSize, byteBufferCapacity);
        Log.e("mydelay", "mMinBufferSize=" + minBufferSize +
                ", BUFFER_SIZE_FACTOR=" + BUFFER_SIZE_FACTOR +
                ", mBufferSizeInBytes=" + bufferSizeInBytes);
        StreamerLogger.log("INIT AUDIO DONE: sample= " + sampleRate
                + ", minBufferSize=" + minBufferSize
                + ", mByteBufferCapacity=" + byteBufferCapacity
                + ", mBufferSizeInBytes=" + bufferSizeInBytes
                + ", bytesPerFrame=" + bytesPerFrame
                + ", framesPerBuffer=" + framesPerBuffer);

        state = new RecordingState();
    }

    public int getSampleRate() {return sampleRate;}

    public int getMinBufferSize() {return minBufferSize;}

    public int getBufferSizeInBytes() {return bufferSizeInBytes;}

    public int getByteBufferCapacity() {return byteBufferCapacity;}
}
