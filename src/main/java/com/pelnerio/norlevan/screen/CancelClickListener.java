/*
 * Handles the negative button of the remote request dialog by stopping the capture countdown if
 * one exists, then declining the request through the MCU client.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final RemoteCommandHandler owner;

    CancelClickListener(RemoteCommandHandler owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The timer may be null when no countdown was started, hence the check before cancel.
        if (RemoteCommandHandler.getCaptureTimer(owner)!=null)
            RemoteCommandHandler.getCaptureTimer(owner).cancel();
        ScreenGroupCall.getMcuClient(owner.screen).declineRequest();
    }
}
