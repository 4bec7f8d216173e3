package host;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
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
 * none, so getCommunicationDevice() would answer null). A wired headset plugged in or out is announced with Android's
 * sticky HEADSET_PLUG broadcast, as the phone does.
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

    @Override
    public void addAvailableCommunicationDevice(AudioDeviceInfo device, boolean notifyAudioDeviceCallbacks) {
        super.addAvailableCommunicationDevice(device, notifyAudioDeviceCallbacks);
        headsetPlug(device, 1);
    }

    @Override
    public void removeAvailableCommunicationDevice(AudioDeviceInfo device, boolean notifyAudioDeviceCallbacks) {
        super.removeAvailableCommunicationDevice(device, notifyAudioDeviceCallbacks);
        headsetPlug(device, 0);
    }

    private static void headsetPlug(AudioDeviceInfo device, int state) {
        boolean microphone = device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET;
        if (!microphone && device.getType() != AudioDeviceInfo.TYPE_WIRED_HEADPHONES) return;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("name", "Headset").putExtra("microphone", microphone ? 1 : 0));
    }
}
