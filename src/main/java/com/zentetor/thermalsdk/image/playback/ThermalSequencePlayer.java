package com.zentetor.thermalsdk.image.playback;

import com.zentetor.thermalsdk.image.ThermalImage;
import com.zentetor.thermalsdk.image.ThermalImageFile;

/**
 * Class participating in the playback of {@link ThermalSequenceFrame}s.
 * 
 * <p>
 * The ThermalSequencePlayer has its own status that determines if the player is
 * playing or not. An interface
 * callback, {@link ThermalSequencePlayerCallback}, is passed by the consumer to
 * {@link #play(ThermalSequencePlayerCallback)}.
 * </p>
 * 
 */
class ThermalSequencePlayer {

    /**
     * Final and fixed to STOPPED, and setStatus does nothing, so getStatus always returns STOPPED.
     */
    private final PlayerStatus mPlayerStatus = PlayerStatus.STOPPED;
    private final ThermalImageFile mThermalImageFile;
    private double mFrameRate;
    private boolean mLoop;

    /**
     * Creates a ThermalSequencePlayer instance.
     *
     * @param thermalImageFile
     *         the {@link ThermalImageFile} containing the {@link ThermalSequenceFrame}s to play back
     */
    public ThermalSequencePlayer(ThermalImageFile thermalImageFile) {
        mThermalImageFile = thermalImageFile;
    }

    /**
     * Disposes this player. Currently does nothing.
     */
    public void dispose() {
    }

    /**
     * Moves playback to the last frame. Currently does nothing.
     */
    public void end() {
    }

    /**
     * Moves playback to the first frame. Currently does nothing.
     */
    public void first() {
    }

    /**
     * The FrameRate of playback frames.
     * 
     * @return The frame rate of the playback frames.
     */
    public double getFrameRate() {
        return mFrameRate;
    }

    /**
     * Gets the duration of the playback in milliseconds.
     *
     * @return always 0
     */
    public long getDuration() {
        return 0L;
    }

    /**
     * Gets the number of frames in the sequence.
     *
     * @return always 0
     */
    public int getNumberOfFrames() {
        return 0;
    }

    /**
     * The index of the currently selected frame.
     * 
     * @return always 0
     */
    public int getSelectedIndex() {
        return 0;
    }

    /**
     * Current status of the player.
     * 
     * @return The current status of the player indicating if it is playing or not.
     */
    public PlayerStatus getStatus() {
        return mPlayerStatus;
    }

    /**
     * Retrieves the selected thermal image.
     * 
     * 
     * @return the currently selected {@link ThermalImage} of the
     *         {@code <code>ThermalSequencePlayer</code>}
     */
    public ThermalImage getThermalImage() {
        // The file itself is returned as the image, never a single frame.
        return mThermalImageFile;
    }

    /**
     * Describes if playback should turnaround when reaching either end of the sequence.
     * 
     * @return A value of true indicates that playback is set to turnaround else false
     */
    public boolean isLoop() {
        return mLoop;
    }

    /**
     * Stops playback. Currently does nothing.
     */
    public void stop() {
    }

    /**
     * Requests the PAUSED state.
     */
    public void pause() {
        // setStatus has an empty body, so the state never actually changes.
        setStatus(PlayerStatus.PAUSED);
    }

    /**
     * Requests the PLAYING state.
     * 
     * @param updateListener
     *            receiver of player updates
     */
    public void play(ThermalSequencePlayerCallback updateListener) {
        // The listener is ignored and no callback is ever invoked.
        setStatus(PlayerStatus.PLAYING);
    }

    /**
     * Moves the playback to the next frame.
     *
     * @return always false
     */
    public boolean next() {
        return false;
    }

    /**
     * Moves the playback to the previous frame.
     *
     * @return always false
     */
    public boolean previous() {
        return false;
    }

    /**
     * Sets the current frame of the sequence. Currently does nothing.
     * 
     * @param frameIndex
     *            index of the frame to select
     */
    public void setSelectedIndex(int frameIndex) {
    }

    /**
     * Any double is stored without checks, including zero and negative values.
     */
    public void setFrameRate(double frameRate) {
        mFrameRate = frameRate;
    }

    /**
     * Sets playback end loop feature to true/false.
     * 
     * @param isLoop
     *            When true playback will loop infinitely or until any exceptional conditions
     *            occurs.
     */
    public void setLoop(boolean isLoop) {
        mLoop = isLoop;
    }

    /**
     * No body, so every status request is dropped.
     */
    private void setStatus(PlayerStatus status) {
    }

}
