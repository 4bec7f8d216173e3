/*
 * Hides the root view of the notice binding.
 */
package com.pelnerio.norlevan.screen;

import android.view.View;

class HideRootTask implements Runnable{
    final ScreenGroupCallListener owner;

    HideRootTask(ScreenGroupCallListener owner) {
        this.owner=owner;
    }

    @Override
    public void run() {
        ScreenGroupCall.getNoticeBinding(owner.screen).getRoot().setVisibility(View.GONE);
    }
}
