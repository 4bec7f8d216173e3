// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.UiSettings (no registry serves that SDK): the map's controls.
package com.baidu.mapapi.map;

public final class UiSettings {

    boolean compassEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
