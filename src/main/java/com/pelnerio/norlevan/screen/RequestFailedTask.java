/*
 * Hides the progress view and shows the request-failed toast.
 */
package com.pelnerio.norlevan.screen;

import android.view.View;

import com.pelnerio.facepro.R;

class RequestFailedTask implements Runnable{
    final ScreenGroupCallListener owner;

    RequestFailedTask(ScreenGroupCallListener owner) {
        this.owner=owner;
    }

    @Override
    public void run() {
        ScreenGroupCall.getProgressView(owner.screen).setVisibility(View.GONE);
        owner.screen.showResourceToastWithGravity(R.string.mcu_meeting_error_request_failed, 0, true);
    }
}
