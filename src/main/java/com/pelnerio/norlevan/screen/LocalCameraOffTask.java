/*
 * Marks the focused renderer as camera-off when the stream has no video, but only if this stream
 * is the one in focus.
 */
package com.pelnerio.norlevan.screen;

import org.norlevan.ngn.model.ParticipantStreamInfo;

class LocalCameraOffTask implements Runnable{
    final ScreenGroupCallListener owner;
    final ParticipantStreamInfo streamInfo;


    LocalCameraOffTask(ScreenGroupCallListener owner, ParticipantStreamInfo streamInfo) {
        this.owner=owner;
        this.streamInfo = streamInfo;
    }

    @Override
    public void run() {
        // Streams other than the focused one are ignored, since only the focused renderer is
        // touched here.
        if (streamInfo.streamId.equals(ScreenGroupCall.getFocusedStreamId(owner.screen))) {
            ScreenGroupCall.getFocusedRenderer(owner.screen).setCameraIsOff(!streamInfo.hasVideo());
        }
    }
}
