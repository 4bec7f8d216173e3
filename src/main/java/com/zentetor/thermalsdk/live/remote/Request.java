package com.zentetor.thermalsdk.live.remote;

/**
 * URLs that can be used for downloading files from the camera.
 */
@SuppressWarnings({"unused"})
public class Request {
    // Not final, unlike the fields of LastStoredImageRequest, so the URL can be changed after
    // creation.
    public String url;

    private Request(final String url) {
        this.url = url;
    }
}
