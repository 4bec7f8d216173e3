/*
 * Marks the renderer of one participant stream as camera-off whenever that stream carries no
 * video.
 */
package com.pelnerio.norlevan.screen;

import org.norlevan.ngn.model.ParticipantStreamInfo;

class CameraOffTask implements Runnable{
    final ScreenGroupCallListener owner;
    final ParticipantStreamInfo streamInfo;

    CameraOffTask(ScreenGroupCallListener owner, ParticipantStreamInfo streamInfo) {
        this.owner=owner;
        this.streamInfo = streamInfo;
    }

    @Override
    public void run() {
        ScreenGroupCall.getStreamRenderer(owner.screen,streamInfo.streamId).setCameraIsOff(!streamInfo.hasVideo());
    }
}
