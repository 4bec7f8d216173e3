package com.zentetor.thermalsdk.image.playback;

import com.zentetor.thermalsdk.image.ThermalImage;

/**
 * Interface ThermalSequencePlayerCallback provides async player update notifications to
 * {@link ThermalSequencePlayer} for any processing.
 * 
 * This Interface listens to every update in a player and sends notification events. It
 * will be triggered for each frame that is processed in a player.
 * 
 */
interface ThermalSequencePlayerCallback {

    /**
     * Notification event to consume every retrieved frame. This event is triggered as soon as a
     * frame has been retrieved.
     * 
     * @param currentFrame
     * @param frameIndex
     *            index of the frame in the {@link ThermalSequenceFrame}.
     */
    void onFrameReceived(final ThermalImage currentFrame, final int frameIndex);

    /**
     * Nothing shown ever calls this, because setStatus has an empty body.
     */
    void onPlayerStatusChanged(PlayerStatus playerStatus);

}
