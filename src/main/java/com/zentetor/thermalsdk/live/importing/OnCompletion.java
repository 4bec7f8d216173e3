package com.zentetor.thermalsdk.live.importing;

/**
 * Callback to supply on file transfer completion.
 */
public interface OnCompletion {
    /**
     * Called on file transfer completion.
     */
    void onCompletion();
}
