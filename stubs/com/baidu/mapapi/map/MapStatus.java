// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.MapStatus (no registry serves that SDK): where the map looks, at which
// zoom, and the screen point of that place.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

    public final LatLng target;
    public final Point targetScreen;
    public final float zoom;

    MapStatus(LatLng target, Point targetScreen, float zoom) {
        this.target = target;
        this.targetScreen = targetScreen;
        this.zoom = zoom;
    }
}
