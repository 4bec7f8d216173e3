/*
 * Contract for per-participant queries about media, role and pin state, plus permission checks and
 * one removal action. Every method takes the participant it concerns as its only argument.
 */
package com.pelnerio.norlevan.mcu;

public interface MCUParticipantChecks {
    boolean isMuted(MCUMeetingParticipant participant);

    boolean isHost(MCUMeetingParticipant participant);

    boolean isSpeaking(MCUMeetingParticipant participant);

    boolean canMute(MCUMeetingParticipant participant);

    boolean canRemove(MCUMeetingParticipant participant);

    boolean isVideoOn(MCUMeetingParticipant participant);

    boolean isAudioOn(MCUMeetingParticipant participant);

    void removeParticipant(MCUMeetingParticipant participant);

    boolean isPinned(MCUMeetingParticipant participant);
}
