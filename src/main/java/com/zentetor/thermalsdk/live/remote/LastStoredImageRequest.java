package com.zentetor.thermalsdk.live.remote;

/**
 * Represents files in image storage as URLs, this can currently be used for downloading image storage to disk.
 */
@SuppressWarnings({"unused"})
public class LastStoredImageRequest {

    public final String thermalImageUrl;
    public final String visualImageUrl;

    // Private, so instances are built only outside the Java code shown; either URL field may be
    // what the camera reported.
    private LastStoredImageRequest(final String thermalImageUrl, final String visualImageUrl) {
        this.thermalImageUrl = thermalImageUrl;
        this.visualImageUrl = visualImageUrl;
    }
}
