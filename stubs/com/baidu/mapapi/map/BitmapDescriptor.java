// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.BitmapDescriptor (no registry serves that SDK): a marker's picture.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
