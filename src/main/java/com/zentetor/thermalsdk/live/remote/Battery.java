/*
 * Exposes a connected camera's battery through native methods. Callers can poll the charge
 * percentage and the ChargingState. They can also subscribe a listener to be told when either one
 * changes, and each kind of subscription has its own unsubscribe call.
 */
package com.zentetor.thermalsdk.live.remote;

import com.zentetor.thermalsdk.live.Camera;

/**
 * Remote battery control for the camera.
 */
@SuppressWarnings({"unused"})
public final class Battery {

    public interface BatteryPercentageListener {
        void onPercentageChange(int percentageBatteryLevel);
    }

    public interface BatteryStateListener {
        void onStateChange(ChargingState chargingState);
    }

    public enum ChargingState {
        DEVELOPER,
        NO_CHARGING,
        MANAGED_CHARGING,
        CHARGING_SMART_PHONE,
        FAULT,
        FAULT_HEAT,
        FAULT_BAD_CHARGER,
        CHARGING_SMART_PHONE_FAULT_HEAT,
        MANAGED_CHARGING_ONLY,
        CHARGING_SMART_PHONE_ONLY,
        BAD
    }

    private Camera mCamera;

    // The private constructor stops other Java code from creating a Battery, so instances come
    // from RemoteControl.getBattery.
    private Battery() {
    }

    public native ChargingState getChargingState();

    public native int getPercentage();

    // Declared to throw a checked Exception, so callers must handle a failed subscription.
    public native void subscribeChargingState(BatteryStateListener listener) throws Exception;

    public native void unsubscribeChargingState();

    public native void subscribePercentage(BatteryPercentageListener listener) throws Exception;

    public native void unsubscribePercentage();
}
