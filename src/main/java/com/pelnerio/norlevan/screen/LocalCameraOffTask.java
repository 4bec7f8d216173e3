package com.pelnerio.norlevan.screen;

import org.norlevan.ngn.model.StreamInfo2;

class LocalCameraOffTask implements Runnable{
    final ScreenGroupCallListener owner;
    final StreamInfo2 streamInfo;


    LocalCameraOffTask(ScreenGroupCallListener owner, StreamInfo2 streamInfo) {
        this.owner=owner;
        this.streamInfo = streamInfo;
    }

    @Override
    public void run() {
        // Only the focused stream's renderer changes; updates for other streams are ignored.
        if (streamInfo.streamId.equals(ScreenGroupCall.getFocusedStreamId(owner.screen))) {
            ScreenGroupCall.getFocusedRenderer(owner.screen).setCameraIsOff(!streamInfo.hasVideo());
        }
    }
}
