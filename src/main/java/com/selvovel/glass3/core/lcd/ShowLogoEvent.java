/*
 * Payload posted by ScreenRecorder, carrying the service id and projection for LCDService
 * listeners.
 */
package com.selvovel.glass3.core.lcd;

import android.media.projection.MediaProjection;

class ShowLogoEvent {
    int serviceId;
    MediaProjection projection;

    public ShowLogoEvent(int serviceId, MediaProjection projection) {
        this.serviceId = serviceId;
        this.projection = projection;
    }
}
