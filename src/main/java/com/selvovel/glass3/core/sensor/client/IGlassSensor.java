package com.selvovel.glass3.core.sensor.client;

import com.selvovel.glass3.library.IDeviceAbility;
import com.selvovel.glxss.common.exception.BaseException;

/**
 * Sensor ability for one glasses device. The set methods that throw BaseException enforce a limit
 * on how many sensors can be open at once.
 */
public interface IGlassSensor extends IDeviceAbility {
    /**
     * return the status of the acceleration sensor
     *
     * @return true为开启，false为关闭
     */
    public boolean isAccelerationOpened();

    /**
     * return whether all sensor is initiated or not
     *
     * @return true为开启，false为关闭
     */
    public boolean isAllSensorOpened();

    /**
     * return the status of the euler sensor
     *
     * @return true为开启，false为关闭
     */
    public boolean isEulerOpened();

    /**
     * return the status of the gravity sensor
     *
     * @return true为开启，false为关闭
     */
    public boolean isGravityOpened();

    /**
     * return the status of the gyroscope sensor
     *
     * @return true为开启，false为关闭
     */
    public boolean isGyroscopeOpened();

    /**
     * return the status of the light sensor
     *
     * @return true为开启，false为关闭
     */
    public boolean isLightOpened();

    /**
     * return the status of the magnetometer sensor
     *
     * @return true为开启，false为关闭
     */
    public boolean isMagnetometerOpened();

    /**
     * return the status of the temperature sensor
     *
     * @return true为开启，false为关闭
     */
    public boolean isTemperatureOpened();

    /**
     * 注册头势监听器。<br/>
     *
     * @param listener 头势监听器
     * @return boolean
     * @throws BaseException
     */
    public boolean registerHeadGestureLister(HeadGestureListener listener) throws BaseException;

    /**
     * Register to listen to a sensor<br>
     *
     * @param sensorType 测量的传感器类型，八种传感器的组合或者单个
     * @param listener   用户注册的监听事件
     * @return boolean
     */
    public boolean registerSensorLister(int sensorType, SensorListener listener);

    /**
     * 复位头势，清除累计误差
     *
     * @return 结果码
     */
    public int resetHeadGesture();

    /**
     * 设置加速度传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setAccelerationSwitch(boolean isOpen) throws BaseException;

    /**
     * 设置所有传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setAllSensorSwitch(boolean isOpen);

    /**
     * 设置姿态角传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setEulerSwitch(boolean isOpen) throws BaseException;

    /**
     * 设置重力传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setGravitySwitch(boolean isOpen) throws BaseException;

    /**
     * 设置陀螺仪传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setGyroscopeSwitch(boolean isOpen) throws BaseException;

    /**
     * 设置光感传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setLightSwitch(boolean isOpen);

    /**
     * 设置磁力计传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setMagnetometerSwitch(boolean isOpen) throws BaseException;

    /**
     * 设置传感器标定系数
     *
     * @param calibratePara 标定系数
     * @return 结果码
     */
    public int setSensorCalibration(float[] calibratePara);

    /**
     * 设置温度传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    public void setTemperatureSwitch(boolean isOpen);

    /**
     * Unregister HeadGestureListener<br>
     *
     * @param listener not null instance of listener
     * @return false if the listener is not registered
     * @throws BaseException error message
     */
    public boolean unregisterHeadGestureListener(HeadGestureListener listener) throws BaseException;

    /**
     * @param listener 已经注册的listener
     * @return false when listener witch is not already registered
     */
    public boolean unregisterSensorListener(SensorListener listener);
}
