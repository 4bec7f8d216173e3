package host;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a phone's audio devices in what Robolectric lacks, for every run (robolectric.properties): the
 * communication devices are the earpiece and the loudspeaker, and those plugged in (addAvailableCommunicationDevice,
 * a headset), and the earpiece is the communication device until another is chosen (Robolectric's audio manager has
 * none, so getCommunicationDevice() would answer null).
 */
@Implements(AudioManager.class)
public class PhoneAudio extends ShadowAudioManager {
    private final AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
    private final AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();

    @Implementation
    protected List<AudioDeviceInfo> getAvailableCommunicationDevices() {
        List<AudioDeviceInfo> devices = new ArrayList<>(Arrays.asList(earpiece, speaker));
        devices.addAll(super.getAvailableCommunicationDevices());
        return devices;
    }

    @Implementation
    protected AudioDeviceInfo getCommunicationDevice() {
        AudioDeviceInfo chosen = super.getCommunicationDevice();
        return chosen != null ? chosen : earpiece;
    }
}
