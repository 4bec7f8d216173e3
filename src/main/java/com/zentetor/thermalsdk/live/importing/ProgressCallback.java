package com.zentetor.thermalsdk.live.importing;

/**
 * Callback to supply on progress.
 */
public interface ProgressCallback {

    /**
     * @param url     File object url.
     * @param current Current progress.
     * @param total   Total progress.
     */
    void progressCallback(String url, long current, long total);
}
