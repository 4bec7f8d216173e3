/*
 * Holds the latest LocationInfo in a LiveData that observers read through getLocationData;
 * updateLocation replaces it with setValue, which must run on the main thread.
 */
package com.pelnerio.norlevan.screen.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelnerio.norlevan.maps.LocationInfo;

public class LocationViewModel extends ViewModel {
    private MutableLiveData<LocationInfo> locationData = new MutableLiveData<>();

    public LiveData<LocationInfo> getLocationData() {
        return locationData;
    }

    public void updateLocation(LocationInfo location) {
        locationData.setValue(location);
    }
}
