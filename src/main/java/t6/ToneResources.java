package t6;

import com.pelnerio.facepro.R;

/**
 * The raw sounds the calls play: the ringtone of an incoming call, and the ringback an outgoing
 * call hears (the app has one ringing tone for both).
 */
public final class ToneResources {
    public static final int tone_incoming = R.raw.ringtone;
    public static final int tone_outgoing = R.raw.ringtone;

    private ToneResources() {
    }
}
