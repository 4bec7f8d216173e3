package com.selvovel.glass3.core.sensor.client;

import com.selvovel.glass3.core.sensor.SensorEvent;

/**
 * @ClassName: SensorListener
 * @Description: SensorListener
 */
public interface SensorListener {

    /**
     * 返回当前传感器数据<br/>
     *
     * @param sensorEvent 传感器数据
     */
    public void onSensorChanged(SensorEvent sensorEvent);

}
