/*
 * Callback for integer head gesture codes, registered through Sensor.setSyncHeadGestureListener.
 */
package com.selvovel.glass3.library.sensor;

public interface ISyncHeadGestureListener {
    void onHeadGestureChanged(int gesture);
}
