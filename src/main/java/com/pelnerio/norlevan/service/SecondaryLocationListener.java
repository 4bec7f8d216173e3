/*
 * Adapts location updates for LocationServiceHelper: each onLocationChanged is passed, with the
 * helper given at construction, to the static onSecondaryLocationChanged handler.
 */
package com.pelnerio.norlevan.service;

import android.location.Location;

import androidx.core.location.LocationListenerCompat;

public final class SecondaryLocationListener implements LocationListenerCompat {
    public SecondaryLocationListener(LocationServiceHelper locationserviceHelper) {
        helper = locationserviceHelper;
    }

    @Override
    public final void onLocationChanged(Location location) {
        LocationServiceHelper.onSecondaryLocationChanged(helper, location);
    }

    public final LocationServiceHelper helper;
}
