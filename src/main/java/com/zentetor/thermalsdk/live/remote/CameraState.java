package com.zentetor.thermalsdk.live.remote;

/**
 * Describes camera state in remote settings.
 */
public enum CameraState {
    /**
     * A camera that is COOLING is not yet READY.
     */
    NOT_READY,
    COOLING,
    READY
}
