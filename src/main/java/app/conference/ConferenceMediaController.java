/*
 * Holds the microphone, speaker, camera, Bluetooth and external-camera state of one call session
 * and pushes changes to it. Microphone and speaker changes reach the session through
 * applyMicrophoneState and applySpeakerState, and camera changes through setSendingPaused.
 * Bluetooth SCO goes to the system AudioManager instead. The init and reconnect methods set
 * several flags together and then apply them, while the plug callbacks react to headset changes.
 * The members after the aliases comment are other names that forward to the earlier ones.
 */
package app.conference;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.List;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

import app.notification.AppContext;
import app.notification.NotificationEngine;

public class ConferenceMediaController {

    private boolean microphoneOn = true;
    private boolean headphonePlugged = false;
    private boolean bluetoothHeadphonePlugged = false;
    private boolean bluetoothScoOn = false;
    /**
     * Starts false by Java default until an init method, toggle or mute sets it.
     */
    private boolean speakerOn;
    private boolean cameraOn = true;


    /**
     * These external-camera fields combine in isUsingExternalCamera; externalCameraType is
     * compared with equals, so it must not be null.
     */
    private boolean externalCameraUsed = false;
    private boolean remoteGuidanceStarted = false;
    private boolean controlExternalCameraStream = false;
    private String externalCameraType = "";
    private String externalCameraName = "";


    private AvCallSession mediaSession;

    public static void logAudio(String headline) {
        AppLog.logMedia("MEDIA_AUDIO " + headline);
    }


    public ConferenceMediaController(AvCallSession mediaSession) {
        this.mediaSession = mediaSession;
        logAudio("Created new ConferenceMediaController ...");
    }


    /**
     * The session takes a mute flag, so the stored on-state is inverted.
     */
    private void applyMicrophoneState() {
        mediaSession.muteMicrophone(!microphoneOn);
    }

    private void applySpeakerState() {
        AppLog.logInfo("controlSpeakerInternal:" + speakerOn);
        mediaSession.setSpeakerOn(speakerOn);
    }

    /**
     * Toggles flip the stored flag and push the new value straight to the session.
     */
    public void toggleMicrophone() {
        logAudio("toggleMicrophone, current isMicrophoneOn = " + microphoneOn);
        microphoneOn = !microphoneOn;
        applyMicrophoneState();
    }

    public void toggleSpeaker() {
        logAudio("toggleSpeaker, current isSpeakerOn = " + speakerOn);
        speakerOn = !speakerOn;
        applySpeakerState();
    }

    /**
     * Turning SCO on also clears speakerOn, and isSpeakerPhoneOn reports false while SCO is on,
     * whatever speakerOn holds.
     */
    public void setBluetoothSco(boolean on) {
        this.bluetoothScoOn = on;
        AudioManager am = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        am.setBluetoothScoOn(bluetoothScoOn);
        if (bluetoothScoOn) {
            this.speakerOn = false;
        }
    }

    public String getExternalCameraName() {
        return externalCameraName;
    }

    /**
     * Whether a USB audio input device is attached.
     */
    public static boolean hasUsbAudioDevice() {
        try {
            AudioManager audioManager = NgnApplication.getAudioManager();

            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
                AppLog.logInfo("Audio Device Type " + audioDeviceInfo.getType() + "), Vlue:" + audioDeviceInfo);
                // By operator precedence this reads as USB_DEVICE or (API 26+ and USB_HEADSET): a
                // generic USB device counts on any version, but a USB headset counts only from API
                // 26 on.
                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        && audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any exception while querying devices counts as no USB device.
            return false;
        }
    }

    public boolean hasMultipleAudioOutputDevice() {
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);

        // From API 31 the communication-device list is checked for USB, SCO, BLE or wired
        // headsets, and the Bluetooth headphone flag is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> audioDevices = audioManager.getAvailableCommunicationDevices();

            for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                        || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
        } else {
            // Before API 31 only an SCO output counts; failing that, the flag set by
            // onBluetoothHeadphonePlugged decides.
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
                AppLog.logInfo("hasMultipleAudioOutputDevice device ? "
                        + audioDeviceInfo.getProductName()
                        + " type = " + audioDeviceInfo.getType()
                        + " getId = " + audioDeviceInfo.getId()
                );
                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            AppLog.logInfo("hasMultipleAudioOutputDevice NOT FOUND BT SCO ? " + bluetoothHeadphonePlugged);
            // Fall back to the Bluetooth headphone state
            if (bluetoothHeadphonePlugged) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the speaker is pushed to the session here; the camera and microphone values are stored
     * for later reads.
     */
    public void initDeviceStateForMeeting(boolean openCamera, boolean openMicrophone, boolean openSpeaker) {
        logAudio("initDeviceStateForMeeting > " +
                "cam-on = " + openCamera + ", mic-on = " + openMicrophone + ", speaker-on = " + openSpeaker);
        this.cameraOn = openCamera;
        this.microphoneOn = openMicrophone;
        this.speakerOn = openSpeaker;

        applySpeakerState();
    }

    public void initDeviceStateForP2P(boolean openCamera, boolean openMicrophone) {
        // Audio-only calls start with the camera and speaker off; video calls use the speaker
        // unless a USB audio input is attached.
        if (NgnMediaType.isAudioType(mediaSession.getMediaType())) {
            this.cameraOn = false;
            this.speakerOn = false;
        } else {
            this.cameraOn = openCamera;
            this.speakerOn = !hasUsbAudioDevice();
        }

        this.microphoneOn = openMicrophone;

        logAudio("initDeviceStateForP2P FIRST done: " + microphoneOn + ", " + speakerOn + ", " + cameraOn);

        applySpeakerState();
        // The microphone is applied after the speaker. setCameraOn then receives a pause flag, so
        // passing !cameraOn keeps cameraOn as computed: cameraOn true gives setCameraOn(false),
        // and sending stays unpaused.
        applyMicrophoneState();
        // Re-apply the camera state to the session
        setCameraOn(!cameraOn);
    }

    /**
     * Parameters are the inverse of the stored flags: muteMicrophone true leaves microphoneOn
     * false, and disableCamera true leaves cameraOn false.
     */
    public void reconnectDeviceStateP2P(boolean muteMicrophone, boolean disableCamera, boolean enableSpeaker) {
        this.cameraOn = !disableCamera;
        this.microphoneOn = !muteMicrophone;
        this.speakerOn = enableSpeaker;

        logAudio("initDeviceStateForP2P RECONNECT done: " + microphoneOn + ", " + speakerOn + ", " + cameraOn);

        applySpeakerState();
        applyMicrophoneState();

        // Re-apply the camera state to the session
        setCameraOn(!cameraOn);
    }

    public boolean isBluetoothScoOn() {
        return bluetoothScoOn;
    }

    public boolean isHeadphonePlugged() {
        return headphonePlugged;
    }

    public boolean isMicrophoneOn() {
        return microphoneOn;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isSpeakerPhoneOn() {
        return speakerOn && !bluetoothScoOn;
    }

    public boolean isUsingExternalCamera() {
        AppLog.logState("CMC isUsingExternalCamera > " + externalCameraUsed +
                ", isRemoteGuidanceStarted ? " + remoteGuidanceStarted +
                ", isControlExternalCameraStream ? " + controlExternalCameraStream);

        // Example: during remote guidance, an external camera counts only when its stream is
        // controlled here; with no guidance, it counts whenever it is enabled.
        return externalCameraUsed && (!remoteGuidanceStarted || controlExternalCameraStream);
    }

    public boolean isExternalIpCameraPv600() {
        AppLog.logState("CMC isExternalIPCamera > " + externalCameraType);
        // The type is matched exactly and case-sensitively against "pv600sh"; isRtspCamera
        // likewise matches only "rtsp".
        return externalCameraType.equals("pv600sh");
    }

    public boolean isRtspCamera() {
        AppLog.logState("CMC isExternalIPCamera > " + externalCameraType);
        return externalCameraType.equals("rtsp");
    }

    public void muteMicrophone(boolean mute) {
        logAudio("muteMicrophone > (" + mute + "), current isMicrophoneOn = " + microphoneOn);
        microphoneOn = !mute;
        applyMicrophoneState();
    }

    public void muteSpeaker(boolean mute) {
        logAudio("muteSpeaker > " + mute + ", current isSpeakerOn = " + speakerOn);
        speakerOn = !mute;
        applySpeakerState();
    }

    public void onBluetoothHeadphonePlugged(boolean isPlugged) {
        this.bluetoothHeadphonePlugged = isPlugged;
        AppLog.logInfo("onBluetoothHeadphonePlugged " + isPlugged);
        // Losing the Bluetooth headset always turns SCO off; connecting one leaves SCO unchanged.
        if (!isPlugged) {
            setBluetoothSco(false);
        }
    }

    public void onHeadphonePlugged(boolean isPlugged) {
        logAudio("onHeadphonePlugged > " + isPlugged +
                ", " + mediaSession.isOutgoing() +
                ", " + !mediaSession.hasMeetingId() +
                ", " + mediaSession.isConnected()
        );
        // Stored before branching, so isHeadphonePlugged reflects the event on every path,
        // including the one that leaves the route alone.
        this.headphonePlugged = isPlugged;
        // Outgoing calls: plugging in only clears speakerOn, while unplugging calls
        // muteSpeaker(false), which turns the speaker on and applies it.
        if (mediaSession.isOutgoing()) {
            if (isPlugged) {
                speakerOn = false;
            } else {
                // Switch back to the speaker
                muteSpeaker(isPlugged);
            }
        } else if (!mediaSession.hasMeetingId()) {
            // Leave the audio route as it is
        } else if (mediaSession.isConnected()) {
            // Only meeting calls reach here; once connected, the external speaker is chosen only
            // when the headset is out and the media type is video.
            boolean toExternalSpeaker = !isPlugged && (NgnMediaType.isVideoType(mediaSession.getMediaType()));
            logAudio("toExternalSpeaker > " + toExternalSpeaker);
            NotificationEngine.getInstance().getSoundService().setExternalSpeaker(toExternalSpeaker);
        } else {
            // A meeting call not yet connected switches to the external speaker on any unplug,
            // whatever its media type.
            NotificationEngine.getInstance().getSoundService().setExternalSpeaker(!isPlugged);
        }
    }

    public void setRemoteGuidance(boolean isRemoteGuidanceStarted, boolean isControlExternalCameraStream) {
        this.remoteGuidanceStarted = isRemoteGuidanceStarted;
        this.controlExternalCameraStream = isControlExternalCameraStream;
    }

    public void setExternalCameraName(String name){
        this.externalCameraName = name;
    }

    public void setExternalCamera(boolean enable, String type) {
        this.externalCameraUsed = enable;
        this.externalCameraType = type;
        // Disabling clears the camera name; enabling keeps any name already set.
        if(!enable) {
            this.externalCameraName = "";
        }
    }

    /**
     * The parameter is a pause flag, the inverse of cameraOn; the session stops sending video
     * while paused.
     */
    public void setCameraOn(boolean cameraPaused) {
        cameraOn = !cameraPaused;
        mediaSession.setSendingPaused(cameraPaused);
    }

    /** The external camera is a USB (UVC) camera. */
    public boolean isUvcCamera() {
        // True for an active external camera whose type is neither "rtsp" nor "pv600sh".
        return isUsingExternalCamera() && !isIpCamera();
    }

    /** The external camera is a PV600, which its own HTTP interface steers. */
    public boolean isRemoteCamera() {
        return isUsingExternalCamera() && isExternalIpCameraPv600();
    }

    public boolean isRemoteDevice() {
        return isRemoteCamera();
    }

    /** The source gives no focus control from here (a PV600 focuses through its own interface). */
    public boolean isFocusUnsupported() {
        return isRemoteCamera();
    }

    /** The video being controlled is this device's own, not a remote's under guidance. */
    public boolean isLocalSource() {
        return !remoteGuidanceStarted;
    }

    public boolean isLocal() {
        return isLocalSource();
    }

    public boolean isScreenSharing() {
        return mediaSession.isSharingScreen();
    }

    public boolean isVideoPaused() {
        return !cameraOn;
    }

    /**
     * An empty type makes both IP-camera checks false and disables the external camera.
     */
    public void resetExternalCamera() {
        setExternalCamera(false, "");
    }

    // ---- The names the call screens use for the members above.

    /** An IP camera: over RTSP or the PV600 (PTZ) API. */
    public boolean isIpCamera() {
        return isRtspCamera() || isExternalIpCameraPv600();
    }

    public boolean isExternalIpCamera() {
        return isIpCamera();
    }

    public boolean isPtzCamera() {
        return isExternalIpCameraPv600();
    }

    public boolean isStreamingCamera() {
        return isRtspCamera();
    }

    public boolean isExternalCamera() {
        return isUsingExternalCamera();
    }

    public boolean isExternalSource() {
        return isUsingExternalCamera();
    }

    public boolean isExternalCameraActive() {
        return isUsingExternalCamera();
    }

    public String getCameraName() {
        return getExternalCameraName();
    }

    public String getExternalCameraType() {
        return externalCameraType;
    }

    public boolean hasMultipleAudioRoutes() {
        return hasMultipleAudioOutputDevice();
    }

    public boolean isAudioEnabled() {
        return isMicrophoneOn();
    }

    public boolean isCameraEnabled() {
        return isCameraOn();
    }

    public boolean isVideoOn() {
        return isCameraOn();
    }

    public boolean isSpeakerOn() {
        return isSpeakerPhoneOn();
    }

    public void enableBluetooth(boolean on) {
        setBluetoothSco(on);
    }

    /**
     * Forwards to initDeviceStateForP2P; here the flags are the desired on-states.
     */
    public void applyInitialStates(boolean openCamera, boolean openMicrophone) {
        initDeviceStateForP2P(openCamera, openMicrophone);
    }

    /**
     * Forwards to reconnectDeviceStateP2P, whose first two flags are inverted: (true, false, true)
     * gives microphone off, camera on and speaker on.
     */
    public void restoreStates(boolean muteMicrophone, boolean disableCamera, boolean enableSpeaker) {
        reconnectDeviceStateP2P(muteMicrophone, disableCamera, enableSpeaker);
    }

    /**
     * muted true pauses sending and sets cameraOn false; muted false resumes sending.
     */
    public void setVideoMuted(boolean muted) {
        setCameraOn(muted);
    }
}
