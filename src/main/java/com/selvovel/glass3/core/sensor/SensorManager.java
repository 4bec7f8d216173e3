/*
 * Keeps one process-wide registry of Sensor objects keyed by int id, held in a SparseArray and
 * created when the class loads. add creates a Sensor only for an id not yet present, and release
 * destroys every stored Sensor before emptying the registry.
 */
package com.selvovel.glass3.core.sensor;

import android.util.SparseArray;

import com.selvovel.glass3.library.sensor.Sensor;

public class SensorManager {

    private static SensorManager instance = new SensorManager();

    private SparseArray<Sensor> sensors;
    private SensorManager(){
        sensors = new SparseArray<>();
    }

    public static synchronized SensorManager getInstance(){
        return instance;
    }

    /**
     * 添加Sensor
     */
    public void add(int id){
        // A repeated add for the same id keeps the existing Sensor rather than replacing it.
        Sensor sensor = sensors.get(id);
        if(sensor==null) {
            sensor = new Sensor();
            sensors.put(id, sensor);
        }
    }

    /**
     * 移除Sensor
     */
    public void remove(int id){
        // The entry is dropped without calling destroy on it.
        sensors.remove(id);
    }

    /**
     * 获取Sensor
     */
    public Sensor get(int id){
        return sensors.get(id);
    }

    /**
     * size Sensor
     */
    public int size(){
        return sensors.size();
    }

    /**
     * keyAt Sensor
     */
    public int keyAt(int index){
        // Indexes run from 0 to size() - 1, and SparseArray keeps keys in ascending order.
        return sensors.keyAt(index);
    }

    /**
     * valueAt Sensor
     */
    public Sensor valueAt(int index){
        return sensors.valueAt(index);
    }

    public void release(){
        int size = sensors.size();
        for(int i=0;i<size;i++){
            Sensor sensor = sensors.valueAt(i);
            if(sensor!=null){
                sensor.destroy();
            }
        }
        // Clearing after the loop leaves the manager reusable, so later add calls create fresh
        // Sensors.
        sensors.clear();
    }
}
