// Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils of the app's WebRTC build (native voice engine, not served).
package org.webrtc.voiceengine;

import android.os.Build;

public class WebRtcAudioUtils {
    /** The voice engine's sample rate when the device gives none: 16 kHz, wideband speech. */
    public static int getDefaultSampleRateHz() {
        return 16000;
    }

    public static boolean runningOnJellyBeanMR1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
