package com.zentetor.thermalsdk.image.playback;

enum PlayerStatus {

    STOPPED,
    PLAYING,
    PAUSED;

    /**
     * These fields live on shared enum constants, so setReason changes what every holder of that
     * constant sees.
     */
    StatusDetails mReason;
    String mReasonMessage;

    public StatusDetails getReason() {
        return mReason;
    }

    public String getReasonMessage() {
        return mReasonMessage;
    }

    /**
     * Package-private, so the reason can only be set from within playback.
     */
    void setReason(StatusDetails reason, String reasonMessage) {
        mReason = reason;
        mReasonMessage = reasonMessage;
    }

    public enum StatusDetails {

        /** Caused by an error while reading from {@link ThermalImageFile}.*/
        READING_ERROR,

        /** Caused by playback reaching the end of the sequence. */
        PLAYBACK_COMPLETED

    }

}
