/*
 * Shows the waiting notice through the listener's static helper.
 */
package com.pelnerio.norlevan.screen;

class ReloadTask implements Runnable{
    final ScreenGroupCallListener owner;

    ReloadTask(ScreenGroupCallListener owner) {
        this.owner=owner;
    }

    @Override
    public void run() {
        ScreenGroupCallListener.showWaitingNotice(owner);
    }
}
