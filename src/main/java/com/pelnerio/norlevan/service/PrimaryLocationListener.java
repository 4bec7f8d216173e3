/*
 * Adapts location updates for LocationServiceHelper: each onLocationChanged is passed, with the
 * helper given at construction, to the static onPrimaryLocationChanged.
 */
package com.pelnerio.norlevan.service;

import android.location.Location;

import androidx.core.location.LocationListenerCompat;

public final class PrimaryLocationListener implements LocationListenerCompat {
    public final LocationServiceHelper helper;

    public PrimaryLocationListener(LocationServiceHelper locationserviceHelper) {
        helper = locationserviceHelper;
    }

    @Override
    public final void onLocationChanged(Location location) {
        LocationServiceHelper.onPrimaryLocationChanged(helper, location);
    }
}
