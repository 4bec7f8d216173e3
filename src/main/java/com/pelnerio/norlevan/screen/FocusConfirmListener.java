/*
 * Accepts the pending transfer request through the MCU client when the dialog's confirm button is
 * clicked.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.mcu.TransferQueue;

class FocusConfirmListener implements DialogInterface.OnClickListener {
    final RemoteCommandHandler owner;
    final TransferQueue.TransferTask task;

    FocusConfirmListener(RemoteCommandHandler owner, TransferQueue.TransferTask task) {
        this.owner=owner;
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ScreenGroupCall.getMcuClient(owner.screen).acceptRequest(task);
    }
}
