/*
 * Plays the incoming ringtone, outgoing ringback tone and notification tone from app resources
 * through MediaPlayer, drives vibration patterns, and routes call audio between speaker and
 * earpiece. The ringtone and ringback share ringPlayer and the ringing flag, so only one of them
 * plays at a time and stopRingTone ends either one. stopRingTone also stops the separate
 * notification player, which otherwise stops itself after 30 seconds. Each start method returns
 * early while its flag is set, so the matching stop must run before a tone can start again. For
 * the ringtone and notification tone, the ringer mode selects sound plus vibration, vibration
 * only, or nothing.
 */
package org.norlevan.ngn.services.impl;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.utils.AppLog;
import t6.ToneResources;
import w6.ContactServiceApi;
import w6.RingtoneController;

public class SoundPlayer implements ContactServiceApi, RingtoneController {

    /**
     * Shared by the ringtone and the ringback tone. It is null when neither plays, and code locks
     * on the player itself while starting or stopping it.
     */
    private MediaPlayer ringPlayer;
    /**
     * Set only once playback has actually started and cleared by stopRingTone. Start methods check
     * it first.
     */
    private boolean ringing;
    /**
     * Remembers the flag passed to the last ringtone request that got past the ringer-mode checks.
     */
    private boolean meetingInvitation = false;

    private MediaPlayer notificationPlayer;
    private boolean notificationRinging;
    /**
     * One-shot timer that stops the notification tone; stopNotificationRingTone cancels it.
     */
    Timer notificationTimer = null;

    public SoundPlayer() {
        log("CONSTRUCTOR!");
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void startRingTone() {
        log("@startRingTone");
        startRingTone(false);
    }

    /**
     * Cancels vibration and the notification tone, then stops and releases the shared player. With
     * no player, only the flag is reset. The argument appears only in the log.
     */
    @Override
    public void stopRingTone(boolean forMeetingInvitation) {
        log("@stopRingTone > " + forMeetingInvitation + ", current mPlayingForMeetingInvitation = " + meetingInvitation);

        cancelVibration();
        stopNotificationRingTone();

        if (ringPlayer != null) {
            synchronized (ringPlayer) {
                // stop() is called only while playing; release() frees the player in any state.
                if (ringPlayer.isPlaying()) {
                    ringPlayer.stop();
                    log("stop 2");
                }
                ringPlayer.release();
                ringPlayer = null;
            }
        }
        ringing = false;
    }

    @Override
    public void startRingTone(boolean forMeetingInvitation) {
        playRingTone(forMeetingInvitation, true);
    }

    /**
     * Plays the looping outgoing tone on the voice-call stream. It neither checks the ringer mode
     * nor vibrates. If any setup step throws, the player is released and nulled, so ringing stays
     * false and a later call can retry.
     */
    @Override
    public void startRingBackTone(boolean useSpeaker) {
        log("@startRingBackTone > " + useSpeaker + ", playing ? " + ringing);

        if (ringing) {
            return;
        }

        AudioManager audioManager = NgnApplication.getAudioManager();

        Uri rbUri = Uri.parse("android.resource://" + NgnApplication.getAppPackage() + "/" + ToneResources.tone_outgoing);
        try {
            ringPlayer = new MediaPlayer();
            ringPlayer.setDataSource(NgnApplication.getContext(), rbUri);
            ringPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            Log.d("mybluetooth", "AudioManager: MODE_NORMAL");
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setSpeakerRoute(useSpeaker, true);

            ringPlayer.setLooping(true);
            ringPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            if (ringPlayer != null) {
                ringPlayer.release();
                ringPlayer = null;
            }
        }

        if (ringPlayer != null) {
            synchronized (ringPlayer) {
                ringPlayer.start();
                ringing = true;
            }
        }
    }

    @Override
    public void updateRingBackTone(boolean useSpeaker) {
        // Rerouting happens only while a tone plays. Passing true for ignoreWired turns the
        // speakerphone off on older versions when a wired headset is plugged in.
        if (!ringing) {
            return;
        }

        log("updateRingBackTone > speaker ? " + useSpeaker);

        NgnApplication.getAudioManager();

        setSpeakerRoute(useSpeaker, true);
    }

    // Routes audio to the speaker or earpiece unless a Bluetooth SCO or wired headset is in use
    private void setSpeakerRoute(boolean useSpeaker, boolean ignoreWired) {
        AudioManager audioManager = NgnApplication.getAudioManager();

        // On Android 12 and later the communication-device API is used; earlier versions use the
        // speakerphone flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo currentActiveDevice = audioManager.getCommunicationDevice();

            boolean shouldBypass = currentActiveDevice != null
                    && (currentActiveDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || currentActiveDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET);

            // Picks the first available built-in speaker or earpiece matching the request. Nothing
            // changes if no device of that type is listed.
            if (!shouldBypass) {
                List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();

                int type = useSpeaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo targetDevice = null;
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == type) {
                        targetDevice = device;
                        break;
                    }
                }

                if (targetDevice != null) {
                    log("@startRingTone set speaker success ? " + audioManager.setCommunicationDevice(targetDevice));
                }
            }
        } else {
            // With Bluetooth SCO on, nothing changes. With a wired headset, the speakerphone is
            // turned off only when ignoreWired is true; otherwise it follows useSpeaker.
            if (!audioManager.isBluetoothScoOn()) {
                if (audioManager.isWiredHeadsetOn()) {
                    if (ignoreWired) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                } else {
                    audioManager.setSpeakerphoneOn(useSpeaker);
                }
            }
        }
    }

    private void log(String message) {
        // Application.getProcessName exists only from API 28, so on older devices the call throws
        // and the catch logs the bare message.
        try {
            AppLog.log("SOUND_SERVICE " + message + ", Process:" + Application.getProcessName() + ", process id:"+ android.os.Process.myPid());
        } catch (Throwable t) {
            AppLog.log("SOUND_SERVICE " + message);
        }
    }

    /**
     * In vibrate mode it only vibrates and leaves ringing false, so a repeated call vibrates
     * again. Otherwise it forces the speaker route, keeping a wired headset's route because
     * ignoreWired is false, then plays the looping incoming tone and also vibrates. If
     * MediaPlayer.create returns null, the resulting exception is logged, ringing stays false and
     * vibration still starts.
     */
    private void playRingTone(boolean forMeetingInvitation, boolean vibrate) {
        AudioManager audioManager = NgnApplication.getAudioManager();
        log("@startRingTone > " + forMeetingInvitation + ", ringerMode = " + audioManager.getRingerMode() +", playing ? " + ringing);
        if (ringing) {
            return;
        }

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibrateRepeating();
            return;
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);
        Log.d("mybluetooth", "AudioManager: MODE_NORMAL");
        setSpeakerRoute(true, false);

        meetingInvitation = forMeetingInvitation;

        Uri ringUri = Uri.parse("android.resource://" + NgnApplication.getAppPackage() + "/" + ToneResources.tone_incoming);

        ringPlayer = MediaPlayer.create(NgnApplication.getContext(), ringUri);

        try {
            ringPlayer.setLooping(true);
            ringPlayer.start();
            ringing = true;
            log("Ringtone started!");
        } catch (Exception e) {

            log("Exception when playing ringtone: " + Log.getStackTraceString(e));
            e.printStackTrace();
        }

        vibrateRepeating();
    }

    public void vibrateRepeating() {
        log("vibrateRepeating");
        // Waits 100 ms, vibrates 2000 ms, pauses 2000 ms, and repeats from index 0 until
        // cancelled. Exceptions from the vibrator service are ignored.
        long[] pattern = { 100, 2000, 2000 };
        try {
            ((Vibrator) NgnApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, 0);
        } catch (Exception e) {
        }
    }

    private void cancelVibration() {
        try {
            ((Vibrator) NgnApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void stopNotificationRingTone() {
        log("@stopNotificationRingTone > current NotificationRingTonePlaying = " + notificationRinging);

        // The timer is cancelled first so it cannot fire after a manual stop. This method is also
        // what the timer itself runs.
        if (notificationPlayer != null) {
            synchronized (notificationPlayer) {

                if (notificationTimer != null) {
                    notificationTimer.cancel();
                    notificationTimer = null;
                }

                if (notificationPlayer.isPlaying()) {
                    notificationPlayer.stop();
                    log("Notification stop 2");
                }
                notificationPlayer.release();
                notificationPlayer = null;
            }
        }

        notificationRinging = false;
    }

    @Override
    public void vibrateTwoShot() {
        log("vibrateTwoShot");
        // Waits 100 ms, buzzes 100 ms, pauses 10 ms and buzzes 100 ms. A repeat index of -1 plays
        // the pattern once.
        long[] pattern = { 100, 100, 10, 100 };
        try {
            ((Vibrator) NgnApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
        } catch (Exception e) {
        }
    }

    @Override
    public void stopRingTone() {
        log("@stopRingtone");
        stopRingTone(false);
    }

    /**
     * The flag is set before the player is created, so it stays set even if creation or start
     * fails. Further calls then return early until stopNotificationRingTone clears it. In vibrate
     * mode only the two-shot vibration plays.
     */
    @Override
    public void startNotificationRingTone() {
        AudioManager audioManager = NgnApplication.getAudioManager();

        log("@startNotificationRingTone > ringerMode = " + audioManager.getRingerMode() +", playing ? " + notificationRinging);

        if (notificationRinging) {
            return;
        }

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibrateTwoShot();
            return;
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);
        Log.d("mybluetooth", "AudioManager: MODE_NORMAL");
        setSpeakerRoute(true, false);

        notificationRinging = true;

        Uri ringUri = Uri.parse("android.resource://" + NgnApplication.getAppPackage() + "/" + ToneResources.tone_incoming);

        notificationPlayer = MediaPlayer.create(NgnApplication.getContext(), ringUri);

        try {
            notificationPlayer.setLooping(true);
            notificationPlayer.start();

            notificationTimer = new Timer();

            // Stop the notification tone automatically after 30 seconds
            notificationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopNotificationRingTone();
                }
            }, 30000);

            log("Notification Ringtone started!");
        } catch (Exception e) {

            log("Exception when playing ringtone: " + Log.getStackTraceString(e));
            e.printStackTrace();
        }

        vibrateTwoShot();
    }
    // ---- The names the call screens and the push handler use.

    /** Silences every tone and vibration this class started. */
    public void stopAll() {
        // stopRingTone also ends the notification tone and the vibration.
        stopRingTone(false);
    }

    public void clearAll() {
        stopAll();
    }

    /** The alert of a push that arrives while no call runs. */
    public void showAlarm() {
        startNotificationRingTone();
    }

    /** Routes the call's audio to the loudspeaker (true) or the earpiece or headset (false). */
    public void setExternalSpeaker(boolean toExternalSpeaker) {
        // Passing false for ignoreWired means a plugged-in wired headset leaves the speakerphone
        // unchanged on older versions.
        setSpeakerRoute(toExternalSpeaker, false);
    }

    /** A short acknowledge tone on the call stream when a call connects. */
    public void playConnectedTone() {
        // Each call makes its own generator at half the maximum volume. It plays a 200 ms tone and
        // is released by a timer after 400 ms, which lets the tone finish first.
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 200);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                tone.release();
            }
        }, 400);
    }
}
