package w6;

/**
 * The tones of calls and messages: ringtone, ringback and the notification tone (implemented by
 * SoundPlayer).
 */
public interface RingtoneController {
    void startRingTone();

    void startRingTone(boolean forMeetingInvitation);

    void stopRingTone();

    void stopRingTone(boolean forMeetingInvitation);

    void startRingBackTone(boolean useSpeaker);

    void updateRingBackTone(boolean useSpeaker);

    void startNotificationRingTone();

    void stopNotificationRingTone();

    void vibrateTwoShot();
}
