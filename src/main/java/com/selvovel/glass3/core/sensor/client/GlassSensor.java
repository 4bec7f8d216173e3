/*
 * Client-side handle for one sensor service session, identified by serviceId, that forwards
 * switch, query and listener calls over the ISensorServiceAIDL binder. Each sensor is one bit of
 * an int mask. The mask is read with getSensorSwitch and written with setSensorSwitch, and each
 * set*Switch method reads it, changes one bit and writes it back. Unless loadLimitExempt is set,
 * openedCount tracks how many load-limited sensors are on and refuses further opens past the
 * limit. eulerRefCount lets several requesters, head gesture registration among them, share the
 * euler sensor. Listener callbacks arrive through stub objects that repost each event to their own
 * handler; release() detaches them, switches every sensor off and ends the session, after which
 * calls return early.
 */
package com.selvovel.glass3.core.sensor.client;

import android.os.Handler;
import android.os.RemoteException;

import com.selvovel.glass3.core.sensor.IHeadGestureListener;
import com.selvovel.glass3.core.sensor.ISensorEventListener;
import com.selvovel.glass3.core.sensor.ISensorServiceAIDL;
import com.selvovel.glass3.core.sensor.SensorEvent;
import com.selvovel.glass3.core.sensor.SensorType;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.thread.AsyncHandler;
import com.selvovel.glxss.common.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GlassSensor implements IGlassSensor {
    private final static String logTag = "GlassSensor";
    /**
     * Session id returned by the service's open call; 0 means no live session, and release() sets
     * it to 0 so isServiceAvailable() fails from then on.
     */
    private int serviceId;
    /**
     * Set by registerHeadGestureLister and cleared by unregisterHeadGestureListener; only a
     * registration made while it is false calls setEulerSwitch(true), and only an unregistration
     * made while it is true calls setEulerSwitch(false).
     */
    private boolean headGestureRegistered = false;
    /**
     * Number of load-limited sensors (acceleration, gravity, magnetometer, gyroscope, euler)
     * switched on through this client; light and temperature never change it. It is only kept
     * while loadLimitExempt is false, and opens are refused at 3, or at 2 while the magnetometer
     * is off.
     */
    private int openedCount = 0;
    /**
     * When true, every open limit is skipped and openedCount is left untouched; SensorClient sets
     * it from the device's USB product id.
     */
    private boolean loadLimitExempt = false;//是否为支持产品 false为不支持 true为支持
    /**
     * Counts the open requests for the euler sensor, so it is only switched off when the last
     * requester closes it. setAllSensorSwitch(false) resets it to 0.
     */
    AtomicInteger eulerRefCount = new AtomicInteger(0);
    /**
     * Maps each SensorListener to the one stub created for it and to the merged mask requested so
     * far, so a repeat registration reuses the stub instead of creating a second handler.
     */
    private ConcurrentMap<SensorListener, SensorEntry> sensorListeners = new ConcurrentHashMap<SensorListener, SensorEntry>();
    /**
     * Maps each HeadGestureListener to its one stub; unregistering removes the entry and detaches
     * that stub.
     */
    private ConcurrentMap<HeadGestureListener, HeadGestureEntry> headGestureListeners = new ConcurrentHashMap<HeadGestureListener, HeadGestureEntry>();
    private ISensorServiceAIDL sensorService;

    public GlassSensor(int serviceId, ISensorServiceAIDL sensorService, boolean loadLimitExempt) {
        this.serviceId = serviceId;
        this.sensorService = sensorService;
        this.loadLimitExempt = loadLimitExempt;
    }

    /**
     * The session is usable only with a nonzero id, a service proxy and a binder whose remote
     * process is still alive. Most public methods test this first and return false, -1, -913 or
     * nothing when it fails.
     */
    private boolean isServiceAvailable() {
        return serviceId != 0 && sensorService != null && sensorService.asBinder().isBinderAlive();
    }

    private boolean isHeadGestureRegistered() {
        return headGestureRegistered;
    }

    @Override
    protected void finalize() throws Throwable {
        LogUtil.i(logTag, "finalize()");
        super.finalize();
    }

    @Override
    public int getServiceId() {
        return serviceId;
    }

    /**
     * return the status of the acceleration sensor
     *
     * @return true if the sensor is opened
     */
    @Override
    public boolean isAccelerationOpened() {
        // Asks the service for the current mask on every call instead of caching it. A dead binder
        // and a RemoteException both give false, so false does not separate a closed sensor from
        // an unreachable service.
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistAcclerationType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return whether all sensor is initiated or not
     *
     * @return true if all sensors are opened
     */
    @Override
    public boolean isAllSensorOpened() {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistAllType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return the status of the euler sensor
     *
     * @return true if the sensor is opened
     */
    @Override
    public boolean isEulerOpened() {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistEulerType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return the status of the gravity sensor
     *
     * @return true if the sensor is opened
     */
    @Override
    public boolean isGravityOpened() {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistGravityType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return the status of the gyroscope sensor
     *
     * @return true if the sensor is opened
     */
    @Override
    public boolean isGyroscopeOpened() {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistGyroscopeType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return the status of the light sensor
     *
     * @return true if the sensor is opened
     */
    @Override
    public boolean isLightOpened() {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistLightType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return the status of the magnetomter sensor
     *
     * @return true if the sensor is opened
     */
    @Override
    public boolean isMagnetometerOpened() {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistMagnetometerType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * return the status of the temperature sensor
     *
     * @return boolean
     */
    @Override
    public boolean isTemperatureOpened() {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            return SensorType.isExistTemperatureType(sensorService.getSensorSwitch(serviceId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * register head gesture listener, it opens the euler sensor when the first listener is registered<br>
     * if the sensor load is already at its maximum, it will throw BaseException :  Open euler failed, sensor is maximum load, please close other sensor first.<br>
     *
     * @param listener HeadGestureListener
     * @return boolean
     * @throws BaseException
     */
    @Override
    public boolean registerHeadGestureLister(HeadGestureListener listener) throws BaseException {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            //如果不具备负载数据无限供应能力，且未开启 6轴的情况，并且负载超过2/3，则不可开启该传感器
            if (!loadLimitExempt && !isEulerOpened() && ((openedCount >= 3) || ((openedCount >= 2) && !isMagnetometerOpened()))) {
                throw new BaseException("Open euler failed, sensor is maximum load, please close other sensor first.");
            }
            IHeadGestureListener.Stub aidlListener;
            // A new listener gets its own stub and handler; a known one reuses its stub, so the
            // service is handed the same binder object again.
            if (!headGestureListeners.containsKey(listener)) {
                LogUtil.i(logTag, "register new HeadGestureListener");
                aidlListener = new HeadGestureListenerStub(listener);
                HeadGestureEntry entry = new HeadGestureEntry(aidlListener);
                headGestureListeners.put(listener, entry);
                // The map entry is added before euler is opened, and a BaseException from
                // setEulerSwitch leaves this method uncaught, since only RemoteException is caught
                // here.
                if (!isHeadGestureRegistered()) {
                    setEulerSwitch(true);
                }
            } else {
                HeadGestureEntry entry = headGestureListeners.get(listener);
                aidlListener = entry.stub;
            }
            // The flag is set before the service call, so it stays true even when the registration
            // returns false or throws RemoteException.
            headGestureRegistered = true;
            return sensorService.registerHeadGestureLister(serviceId, aidlListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Register to listen to a sensor<br>
     * 同一个listener再次注册时，原有的传感器类型与新类型合并<br>
     *
     * @param sensorType 测量的传感器类型，八种传感器的组合或者单个
     * @param listener   用户注册的监听事件
     * @return boolean
     */
    @Override
    public boolean registerSensorLister(int sensorType, SensorListener listener) {
        if (!isServiceAvailable()) {
            return false;
        }
        try {
            ISensorEventListener.Stub aidlListener;
            if (!sensorListeners.containsKey(listener)) {
                aidlListener = new SensorEventListenerStub(listener);
                SensorEntry entry = new SensorEntry(aidlListener, sensorType);
                sensorListeners.put(listener, entry);
            } else {
                SensorEntry entry = sensorListeners.get(listener);
                aidlListener = entry.stub;
                // Only the seven bits tested below are carried over from the earlier mask.
                // Example: an earlier mask of 1 (acceleration) and a new request of 8 (gyroscope)
                // become 9, which is both stored and sent, so a repeat registration only widens
                // what is delivered.
                int oldSensorType = sensorListeners.get(listener).sensorType;
                //合并原有的传感器类型
                if (SensorType.isExistAcclerationType(oldSensorType)) {
                    sensorType |= 1;
                }
                if (SensorType.isExistGravityType(oldSensorType)) {
                    sensorType |= 2;
                }
                if (SensorType.isExistMagnetometerType(oldSensorType)) {
                    sensorType |= 4;
                }
                if (SensorType.isExistGyroscopeType(oldSensorType)) {
                    sensorType |= 8;
                }
                if (SensorType.isExistTemperatureType(oldSensorType)) {
                    sensorType |= 32;
                }
                if (SensorType.isExistEulerType(oldSensorType)) {
                    sensorType |= 64;
                }
                if (SensorType.isExistLightType(oldSensorType)) {
                    sensorType |= 128;
                }
                sensorListeners.get(listener).sensorType = sensorType;
            }
            // For a known listener the service receives the same stub as before, together with the
            // merged mask.
            return sensorService.registerSensorLister(serviceId, sensorType, aidlListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 销毁IGlassSensor对象
     */
    @Override
    public void release() {
        // The stubs are detached and the local maps cleared first, so their handler threads quit.
        if (sensorListeners != null) {
            for (SensorEntry entry : sensorListeners.values()) {
                if (entry.stub instanceof SensorEventListenerStub) {
                    ((SensorEventListenerStub) entry.stub).detach();
                }
            }
            sensorListeners.clear();
        }
        if (headGestureListeners != null) {
            for (HeadGestureEntry entry : headGestureListeners.values()) {
                if (entry.stub instanceof HeadGestureListenerStub) {
                    ((HeadGestureListenerStub) entry.stub).detach();
                }
            }
            headGestureListeners.clear();
        }
        //关闭所有的传感器
        setAllSensorSwitch(false);
        // The session is ended only while the service is still reachable; a RemoteException is
        // logged and release still finishes.
        if (isServiceAvailable()) {
            try {
                sensorService.release(serviceId);
            } catch (RemoteException e) {
                LogUtil.e(logTag, "release:", e);
            }
        }
        // With the id at 0, every later query returns false and every switch returns without
        // calling the service. SensorClient then sees serviceId 0 and opens a new GlassSensor
        // instead of reusing this one.
        serviceId = 0;
    }

    /**
     * 复位头势，清除累计误差
     *
     * @return 服务返回的结果，服务不可用时为-913
     */
    @Override
    public int resetHeadGesture() {
        if (!isServiceAvailable()) {
            return -913;
        }
        try {
            return sensorService.resetHeadGesture(serviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogUtil.w(logTag, e);
        }
        // -913 is also returned when the call throws RemoteException, so this value alone does not
        // tell an unreachable service from a failed call.
        return -913;
    }

    /**
     * 设置加速度传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setAccelerationSwitch(boolean isOpen) throws BaseException {
        if (!isServiceAvailable()) {
            return;
        }
        try {
            // Only the acceleration bit (1) is changed in the current mask; for example, mask 6
            // (gravity and magnetometer) becomes 7 on open.
            int ori = sensorService.getSensorSwitch(serviceId);
            if (isOpen) {//当前动作为打开传感器
                //如果不具备负载数据无限供应能力，且未开启 6轴的情况，并且负载超过2/3，则不可开启该传感器
                if (!loadLimitExempt && ((openedCount >= 3) || ((openedCount >= 2) && !isMagnetometerOpened()))) {
                    throw new BaseException("Open acceleration failed, sensor is maximum load, please close other sensor first.");
                }
                ori |= 1;
            } else {//当前动作为关闭传感器
                if (SensorType.isExistAcclerationType(ori)) {
                    // The bit is subtracted only when it is set, so closing an already closed
                    // sensor leaves the mask unchanged instead of lowering other bits.
                    ori -= 1;
                }
            }
            // The counter is moved before the new mask is written and is based on the service's
            // current state, so opening an open sensor or closing a closed one leaves it as it is.
            // A later failing setSensorSwitch does not undo the change.
            if (!loadLimitExempt) {
                if (isOpen && !isAccelerationOpened()) {
                    openedCount++;
                } else if (!isOpen && isAccelerationOpened()) {
                    openedCount--;
                }
            }
            // The service's result is only logged; the caller gets nothing back.
            int result = sensorService.setSensorSwitch(serviceId, ori);
            LogUtil.i(logTag, "setAccelerationSwitch ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * 设置所有传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setAllSensorSwitch(boolean isOpen) {
        if (!isServiceAvailable()) {
            return;
        }
        try {
            int result;
            if (isOpen) {
                // 239 sets every bit from 1 to 128 except 16 (1+2+4+8+32+64+128). openedCount is
                // set to the five load-limited sensors this opens.
                result = sensorService.setSensorSwitch(serviceId, 239);
                if (!loadLimitExempt) {
                    openedCount = 5;
                }
            } else {
                result = sensorService.setSensorSwitch(serviceId, 0);
                // Closing everything zeroes the load counter, so the load limit starts fresh, and
                // the euler count, as no requester holds euler open any more.
                if (openedCount != 0) {//当前意图为关闭时，如果目前负载不为0，直接置0
                    openedCount = 0;
                }
                eulerRefCount.set(0);
            }

            LogUtil.i(logTag, "setAllSensorSwitch ret = " + result + ",count = " + openedCount);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * 设置姿态角传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setEulerSwitch(boolean isOpen) throws BaseException {
        if (!isServiceAvailable()) {
            return;
        }
        //如果不具备负载数据无限供应能力，且未开启 6轴的情况，并且负载超过2/3，则不可开启该传感器
        if (isOpen && !loadLimitExempt && !isEulerOpened() && ((openedCount >= 3) || ((openedCount >= 2) && !isMagnetometerOpened()))) {
            throw new BaseException("Open euler failed, sensor is maximum load, please close other sensor first.");
        }
        // When the request matches the current state the sensor is not switched and only
        // eulerRefCount moves. It counts one more holder on open, and one fewer on a close that
        // finds the sensor already off, never going below 0.
        boolean isOpened = isEulerOpened();
        if((isOpen && isOpened) || (!isOpen && !isOpened)){
            //1.要打开的时候打开状态，意图还是要打开，即认为是开的， 增加计时
            //2.要关闭的时候为关闭状态，意图还是要关闭，即认为是关的， 减去计时
            if (isOpen) {
                eulerRefCount.incrementAndGet();
            } else {
                if (!isOpened && eulerRefCount.get() > 0) {
                    eulerRefCount.decrementAndGet();
                }
            }
            return;
        }
        try {
            // Builds the new mask with only the euler bit (64) changed.
            int ori = sensorService.getSensorSwitch(serviceId);
            if (isOpen) {//当前动作为打开传感器
                ori |= 64;
            } else {//当前动作为关闭传感器
                if (SensorType.isExistEulerType(ori)) {
                    ori -= 64;
                }
            }

            // While more than one holder remains, a close only drops the count and leaves euler
            // running. Trace: two opens give counts 1 and 2; the first close lowers the count to 1
            // and returns here; the second close goes on, writes the mask without bit 64 and, on
            // result 0, brings the count to 0.
            if(eulerRefCount.get() > 1 && !isOpen){
                eulerRefCount.decrementAndGet();
                return;
            }


            if (!loadLimitExempt) {
                if (isOpen && !isEulerOpened()) {
                    openedCount++;
                } else if (!isOpen && isEulerOpened()) {
                    openedCount--;
                }
            }
            int result = sensorService.setSensorSwitch(serviceId, ori);
            // The reference count only moves when the service reports 0; any other result leaves
            // it unchanged, although openedCount was already adjusted above.
            if (result == 0) {
                if (isOpen) {
                    eulerRefCount.incrementAndGet();
                } else {
                    eulerRefCount.decrementAndGet();
                }
            }
            LogUtil.i(logTag, "setSensorSwitch ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * 设置重力传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setGravitySwitch(boolean isOpen) throws BaseException {
        if (!isServiceAvailable()) {
            return;
        }
        try {
            // Same read-modify-write and load rule as setAccelerationSwitch, applied to the
            // gravity bit 2.
            int ori = sensorService.getSensorSwitch(serviceId);
            if (isOpen) {//当前动作为打开传感器
                //如果不具备负载数据无限供应能力，且未开启 6轴的情况，并且负载超过2/3，则不可开启该传感器
                if (!loadLimitExempt && ((openedCount >= 3) || ((openedCount >= 2) && !isMagnetometerOpened()))) {
                    throw new BaseException("Open gravity failed, sensor is maximum load, please close other sensor first.");
                }
                ori |= 2;
            } else {//当前动作为关闭传感器
                if (SensorType.isExistGravityType(ori)) {
                    ori -= 2;
                }
            }

            if (!loadLimitExempt) {
                if (isOpen && !isGravityOpened()) {
                    openedCount++;
                } else if (!isOpen && isGravityOpened()) {
                    openedCount--;
                }
            }

            int result = sensorService.setSensorSwitch(serviceId, ori);
            LogUtil.i(logTag, "setGravitySwitch ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * 设置陀螺仪传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setGyroscopeSwitch(boolean isOpen) throws BaseException {
        if (!isServiceAvailable()) {
            return;
        }
        try {
            // Same read-modify-write and load rule as setAccelerationSwitch, applied to the
            // gyroscope bit 8.
            int ori = sensorService.getSensorSwitch(serviceId);
            if (isOpen) {//当前动作为打开传感器
                //如果不具备负载数据无限供应能力，且未开启 6轴的情况，并且负载超过2/3，则不可开启该传感器
                if (!loadLimitExempt && ((openedCount >= 3) || ((openedCount >= 2) && !isMagnetometerOpened()))) {
                    throw new BaseException("Open gyroscope failed, sensor is maximum load, please close other sensor first.");
                }
                ori |= 8;
            } else {//当前动作为关闭传感器
                if (SensorType.isExistGyroscopeType(ori)) {
                    ori -= 8;
                }
            }

            if (!loadLimitExempt) {
                if (isOpen && !isGyroscopeOpened()) {
                    openedCount++;
                } else if (!isOpen && isGyroscopeOpened()) {
                    openedCount--;
                }
            }

            int result = sensorService.setSensorSwitch(serviceId, ori);
            LogUtil.i(logTag, "setGyroscopeSwitch ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * 设置光感传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setLightSwitch(boolean isOpen) {
        if (!isServiceAvailable()) {
            return;
        }
        try {
            // Light (bit 0x80) has no load check and never changes openedCount.
            int ori = sensorService.getSensorSwitch(serviceId);
            if (isOpen) {//当前动作为打开传感器
                ori |= 0x80;
            } else {//当前动作为关闭传感器
                if (SensorType.isExistLightType(ori)) {
                    ori -= 0x80;
                }
            }
            int result = sensorService.setSensorSwitch(serviceId, ori);
            LogUtil.i(logTag, "setSensorSwitch ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * 设置磁力计传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setMagnetometerSwitch(boolean isOpen) throws BaseException {
        if (!isServiceAvailable()) {
            return;
        }
        try {
            int ori = sensorService.getSensorSwitch(serviceId);
            if (isOpen) {//当前动作为打开传感器
                //如果不具备负载数据无限供应能力，并且负载已满，则不可开启该传感器
                if (!loadLimitExempt && openedCount >= 3) {
                    throw new BaseException("Open magnetometer failed, sensor is maximum load, please close other sensor first.");
                }
                ori |= 4;
            } else {//当前动作为关闭传感器
                if (SensorType.isExistMagnetometerType(ori)) {
                    ori -= 4;
                }
            }

            if (!loadLimitExempt) {
                if (isOpen && !isMagnetometerOpened()) {
                    openedCount++;
                } else if (!isOpen && isMagnetometerOpened()) {
                    openedCount--;
                }
            }

            int result = sensorService.setSensorSwitch(serviceId, ori);
            LogUtil.i(logTag, "setMagnetometerSwitch ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * 设置传感器标定系数
     *
     * @param calibratePara 标定系数
     * @return 服务返回的结果，失败时为-1
     */
    @Override
    public int setSensorCalibration(float[] calibratePara) {
        if (!isServiceAvailable()) {
            return -1;
        }
        // -1 is returned when the service is unavailable and when the call throws RemoteException;
        // otherwise the service's own result is passed through.
        int result = -1;
        try {
            result = sensorService.setSensorCalibration(serviceId, calibratePara);
            LogUtil.i(logTag, "setSensorCalibration ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
        return result;
    }

    /**
     * 设置温度传感器是否开启或则关闭
     *
     * @param isOpen 是否为打开动作
     */
    @Override
    public void setTemperatureSwitch(boolean isOpen) {
        if (!isServiceAvailable()) {
            return;
        }
        try {
            // Temperature (bit 0x20) is outside the load limit, like light, and never changes
            // openedCount.
            int ori = sensorService.getSensorSwitch(serviceId);
            if (isOpen) {//当前动作为打开传感器
                ori |= 0x20;
            } else {//当前动作为关闭传感器
                if (SensorType.isExistTemperatureType(ori)) {
                    ori -= 0x20;
                }
            }
            int result = sensorService.setSensorSwitch(serviceId, ori);
            LogUtil.i(logTag, "setSensorSwitch ret = " + result);
        } catch (RemoteException e) {
            LogUtil.e(logTag, e);
        }
    }

    /**
     * Unregister HeadGestureListener, it closes the euler sensor if a head gesture listener was registered<br>
     *
     * @param listener not null instance of listener
     * @return false if the listener is not registered or the service is not available
     * @throws BaseException error message
     */
    @Override
    public boolean unregisterHeadGestureListener(HeadGestureListener listener) throws BaseException {
        // Unknown listeners return false without contacting the service.
        if (headGestureListeners == null || !headGestureListeners.containsKey(listener)) {
            return false;
        }
        try {
            // The entry is removed and its stub detached before the availability check, so local
            // delivery stops even when the service is gone and false is returned.
            HeadGestureEntry removedEntry = headGestureListeners.remove(listener);
            LogUtil.i(logTag, "unRegisterHeadGestureListener");
            IHeadGestureListener.Stub aidlListener = removedEntry.stub;
            if (aidlListener instanceof HeadGestureListenerStub) {
                ((HeadGestureListenerStub) aidlListener).detach();
            }
            if (!isServiceAvailable()) {
                LogUtil.w(logTag, "unRegister HeadGestureListener parameters is null");
                return false;
            }
            // Releases the head gesture hold on euler once; the euler reference count then decides
            // whether the sensor really goes off. The flag is cleared here even if other head
            // gesture listeners are still in the map.
            if (isHeadGestureRegistered()) {
                setEulerSwitch(false);
            }
            headGestureRegistered = false;
            return sensorService.unregisterHeadGestureListener(serviceId, aidlListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param listener 已经注册的listener
     * @return false when listener witch is not already registered
     */
    @Override
    public boolean unregisterSensorListener(SensorListener listener) {
        if (sensorListeners.containsKey(listener)) {
            try {
                // After detaching, the entry's stub is nulled, but the detached stub is still
                // passed to the service, because that binder object is the one it registered.
                SensorEntry sensorEntry = sensorListeners.remove(listener);
                ISensorEventListener.Stub aidlListener = sensorEntry.stub;
                if (aidlListener instanceof SensorEventListenerStub) {
                    ((SensorEventListenerStub) aidlListener).detach();
                }
                sensorEntry.stub = null;
                if (!isServiceAvailable()) {
                    LogUtil.w(logTag, "unRegister SensorListener parameters is null");
                    return false;
                }
                return sensorService.unregisterSensorListener(serviceId, aidlListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // 头势回调的接口
    private static class HeadGestureListenerStub extends IHeadGestureListener.Stub {
        /**
         * Receives binder callbacks from the service and reposts each one to a handler from
         * AsyncHandler.createHandler, so the user's listener runs on that handler rather than on
         * the binder thread.
         */
        private HeadGestureListener listener;
        private Handler handler;

        public HeadGestureListenerStub(HeadGestureListener listener) {
            this.listener = listener;
            handler = AsyncHandler.createHandler("HeadGestureListener");
        }

        /**
         * The listener is nulled first, so runnables already queued drop their event; then the
         * handler is quit through AsyncHandler. Called on unregister and on release.
         */
        public void detach() {
            listener = null;
            if (handler != null) {
                AsyncHandler.quit(handler);
            }
        }

        @Override
        public void onHeadGesture(final int gesture) {
            // Without a handler there is nothing to post on, so the event is dropped.
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHeadGestureChanged(gesture);
                    }

                }
            });
        }
    }

    // 传感器回调的接口
    private static class SensorEventListenerStub extends ISensorEventListener.Stub {
        /**
         * Same threading and detach rules as HeadGestureListenerStub; the callback's sensorType
         * argument is not passed on, only the event.
         */
        private SensorListener listener;
        private Handler handler;

        public SensorEventListenerStub(SensorListener listener) {
            this.listener = listener;
            handler = AsyncHandler.createHandler("SensorEventListener");
        }

        public void detach() {
            listener = null;
            if (handler != null) {
                AsyncHandler.quit(handler);
            }
        }

        @Override
        public void onSensorChanged(final int sensorType, final SensorEvent event) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSensorChanged(event);
                    }

                }
            });
        }
    }

    /**
     * Keeps the stub so re-registration can reuse the same binder object and unregistration can
     * hand it back to the service.
     */
    private static class HeadGestureEntry {
        IHeadGestureListener.Stub stub;

        private HeadGestureEntry(IHeadGestureListener.Stub stub) {

            this.stub = stub;
        }
    }

    /**
     * sensorType holds the merged mask built by registerSensorLister; stub is set to null on
     * unregister.
     */
    private static class SensorEntry {
        ISensorEventListener.Stub stub;
        int sensorType;

        private SensorEntry(ISensorEventListener.Stub stub, int sensorType) {

            this.stub = stub;
            this.sensorType = sensorType;
        }
    }
}
