package com.pelnerio.norlevan.screen;

import org.norlevan.ngn.model.StreamInfo2;

class CameraOffTask implements Runnable{
    final ScreenGroupCallListener owner;
    final StreamInfo2 streamInfo;

    CameraOffTask(ScreenGroupCallListener owner, StreamInfo2 streamInfo) {
        this.owner=owner;
        this.streamInfo = streamInfo;
    }

    @Override
    public void run() {
        // The camera-off overlay shows whenever the stream has no video.
        ScreenGroupCall.getStreamRenderer(owner.screen,streamInfo.streamId).setCameraIsOff(!streamInfo.hasVideo());
    }
}
