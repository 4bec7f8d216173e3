/*
 * Callback for each SensorInfo snapshot, registered through Sensor.setSyncSensorListener.
 */
package com.selvovel.glass3.library.sensor;

public interface SyncSensorListener {
    void onSensorChanged(SensorInfo sensorInfo);
}
