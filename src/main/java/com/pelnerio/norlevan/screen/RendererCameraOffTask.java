/*
 * Shows the camera-off state on a given renderer whenever the stream has no video.
 */
package com.pelnerio.norlevan.screen;

import com.pelnerio.norlevan.customview.VideoViewRenderer;

import org.norlevan.ngn.model.ParticipantStreamInfo;

class RendererCameraOffTask implements Runnable{
    final ScreenGroupCallListener owner;
    final VideoViewRenderer renderer;
    final ParticipantStreamInfo streamInfo;

    RendererCameraOffTask(ScreenGroupCallListener owner, VideoViewRenderer renderer, ParticipantStreamInfo streamInfo) {
        this.owner=owner;
        this.renderer = renderer;
        this.streamInfo = streamInfo;
    }

    @Override
    public void run() {
        // The renderer is passed in rather than looked up by stream id, so it updates even when
        // the stream is not registered under that id.
        renderer.setCameraIsOff(!streamInfo.hasVideo());
    }
}
