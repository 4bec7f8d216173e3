/*
 * Shows the active indicator and its label when active is true, and sets both to GONE when it is
 * false.
 */
package com.pelnerio.norlevan.screen;

import android.view.View;

class VisibilityTask implements Runnable{
    final ScreenGroupCallListener owner;
    final boolean active;

    VisibilityTask(ScreenGroupCallListener owner, boolean active) {
        this.owner=owner;
        this.active = active;
    }

    @Override
    public void run() {
        ScreenGroupCall.getActiveIndicator(owner.screen).setVisibility(active?View.VISIBLE:View.GONE);
        ScreenGroupCall.getActiveLabel(owner.screen).setVisibility(active?View.VISIBLE:View.GONE);
    }
}
