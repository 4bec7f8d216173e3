/*
 * Contract for in-meeting controls that an implementer provides, covering media toggles, layout
 * choice, panels for participants and chat, and leaving or ending.
 */
package com.pelnerio.norlevan.mcu;

public interface MCUMeetingActions {
    void hangUp();
    void setMicMuted(boolean toplay);
    void toggleCamera();
    void setAudioVideo(boolean audio, boolean video);
    void showParticipants();
    void hideParticipants();
    void setSpeakerOn(boolean toplay);
    void switchLayout();
    void showChat();
    void setLayout(int layout);
    void endMeeting();
}
