// Stand-in for the Baidu Map SDK's com.baidu.mapapi.search.geocode.GeoCoder (no registry serves that SDK, and its server can't
// be had): finds the address of a place with Android's own Geocoder, off the main thread, and hands the
// result to the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class GeoCoder {

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final OnGetGeoCoderResultListener target = listener;
        final LatLng place = option.location;
        final Context appContext = SDKInitializer.getContext();
        if (target == null || place == null || appContext == null) {
            return false;
        }
        new Thread(() -> {
            String address = null;
            try {
                List<Address> found = new Geocoder(appContext, Locale.getDefault()).getFromLocation(place.latitude, place.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); i++) {
                        text.append(i > 0 ? " " : "").append(found.get(0).getAddressLine(i));
                    }
                    address = text.toString();
                }
            } catch (IOException | RuntimeException e) {
                address = null;
            }
            ReverseGeoCodeResult result = new ReverseGeoCodeResult(place, address);
            main.post(() -> target.onGetReverseGeoCodeResult(result));
        }, "GeoCoder").start();
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
