// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.MapStatusUpdate (no registry serves that SDK): a move of the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

    final LatLng target;
    final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
