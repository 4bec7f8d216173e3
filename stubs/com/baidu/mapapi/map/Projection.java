// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.Projection (no registry serves that SDK): places to screen points, in the
// Web Mercator projection the map tiles use (256 pixels for the world at zoom 0), the map's target at the
// view's centre.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    private final MapView view;
    private final MapStatus status;

    Projection(MapView view, MapStatus status) {
        this.view = view;
        this.status = status;
    }

    public Point toScreenLocation(LatLng place) {
        double world = 256 * Math.pow(2, status.zoom);
        double dx = (mercatorX(place) - mercatorX(status.target)) * world;
        double dy = (mercatorY(place) - mercatorY(status.target)) * world;
        return new Point((int) Math.round(view.getWidth() / 2.0 + dx), (int) Math.round(view.getHeight() / 2.0 + dy));
    }

    private static double mercatorX(LatLng place) {
        return (place.longitude + 180) / 360;
    }

    private static double mercatorY(LatLng place) {
        double sin = Math.sin(Math.toRadians(place.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
