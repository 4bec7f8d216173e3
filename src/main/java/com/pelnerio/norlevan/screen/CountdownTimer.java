/*
 * Counts down the remote request dialog. Each tick shows the remaining seconds on the negative
 * button, and when time runs out the request is declined and the dialog dismissed.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.os.CountDownTimer;

import com.pelnerio.facepro.R;

class CountdownTimer extends CountDownTimer {
    final RemoteCommandHandler owner;

    CountdownTimer(RemoteCommandHandler owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner=owner;
    }

    @Override
    public void onFinish() {
        // Declines before dismissing, so the MCU client gets its answer even if the dialog is
        // already gone.
        ScreenGroupCall.getMcuClient(owner.screen).declineRequest();
        owner.screen.mScreenDialog.dismiss();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4500 ms left gives 4, and the button reads the "no"
        // string followed by "(4)".
        long time = millisUntilFinished / 1000;
        String label = owner.screen.getString(R.string.string_no_dialog)+"("+time+")";
        ((AlertDialog) owner.screen.mScreenDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setText(label);
    }
}
