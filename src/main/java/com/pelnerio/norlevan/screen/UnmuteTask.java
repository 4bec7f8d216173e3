/*
 * Marks a participant's stream as inactive. If a remote-control request is pending for that same
 * participant, it starts remote control.
 */
package com.pelnerio.norlevan.screen;

import android.text.TextUtils;

import org.norlevan.ngn.model.ParticipantStreamInfo;

class UnmuteTask implements Runnable{
    final RemoteCommandHandler owner;
    final String userId;

    UnmuteTask(RemoteCommandHandler owner, String userId) {
        this.owner=owner;
        this.userId = userId;
    }

    @Override
    public void run() {
        ParticipantStreamInfo s = ScreenGroupCall.getMcuClient(owner.screen).getStream(this.userId);
        // The stream lookup has no null check, and active is cleared before the pending-control
        // check.
        s.active = false;

        // The check matches ExposureSyncTask's: the pending flag is cleared before starting, so
        // the request starts once.
        if(ScreenGroupCall.isControlRequestPending(owner.screen) && !TextUtils.isEmpty(ScreenGroupCall.getControlTargetId(owner.screen))
                && ScreenGroupCall.getControlTargetId(owner.screen).equals(this.userId)) {
            ScreenGroupCall.setControlRequestPending(owner.screen,false);
            ScreenGroupCall.startRemoteControl(owner.screen,ScreenGroupCall.getControlTargetId(owner.screen), true);
        }
    }
}
