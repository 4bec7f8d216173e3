/*
 * Resets the page switch state to 0, then asks the SIP session to update video resolution for the
 * given page index.
 */
package com.pelnerio.norlevan.screen;

class StreamSwitchTask implements Runnable{
    final ScreenGroupCallListener owner;
    final int pageIndex;

    StreamSwitchTask(ScreenGroupCallListener owner, int pageIndex) {
        this.owner=owner;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        // The state is reset before the resolution update.
        ScreenGroupCall.setPageSwitchState(owner.screen,0);
        ScreenGroupCall.getSipSession(owner.screen).updateVideoResolution(pageIndex, false);
    }
}
