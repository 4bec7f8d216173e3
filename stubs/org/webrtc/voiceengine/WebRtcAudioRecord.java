// Stand-in for org.webrtc.voiceengine.WebRtcAudioRecord of the app's WebRTC build (native voice engine, not
// served): the AudioRecord the voice engine records a call with. The voice engine does not run here, so nothing
// records and there is none.
package org.webrtc.voiceengine;

import android.media.AudioRecord;

public class WebRtcAudioRecord {
    private static AudioRecord audioRecord;

    public static AudioRecord getInstanceAudioRecord() {
        return audioRecord;
    }
}
