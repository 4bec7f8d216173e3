/*
 * Clears a per-participant permission flag once its request has resolved, then refreshes the
 * participant list.
 */
package com.pelnerio.norlevan.screen;

import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

class PermissionResetTask implements Runnable{
    final ScreenGroupCallListener owner;
    final String userId;
    final String value;
    final String type;

    PermissionResetTask(ScreenGroupCallListener owner, String userId, String type, String value) {
        this.owner=owner;
        this.userId = userId;
        this.type = type;
        this.value = value;
    }

    @Override
    public void run() {
        // For "all", the recording and screen-sharing branches do nothing, and the list is not
        // refreshed.
        if ("all".equals(userId)){
            if (type.equals("recording")){

            }
            else if (type.equals("screensharing")) {

            }
        }
        else {
            // The participant lookup has no null check before the setters below.
            MCUMeetingParticipant participant = ScreenGroupCall.getParticipant(owner.screen,userId);
            if (type.equals("camera")){
                participant.setSendingCameraRequest(false);
            }
            else if (type.equals("microphone")){
                participant.setSendingMicrophoneRequest(false);
            }
            else if (type.equals("ban")){
                participant.setSendingKickRequest(false);
            }
            else if (type.equals("mute_speaker")){
                // The speaker is allowed only when value is exactly "0"; any other value disallows
                // it.
                participant.setAllowSpeaker("0".equals(value));
            }
            // Refresh runs for every single-user type, including types that match none of the
            // branches.
            ScreenGroupCall.getParticipantAdapter(owner.screen).refresh();
        }
    }
}
