/*
 * Holds the state a connected device reports about itself, as public fields with value equality
 * over all nine of them, so two snapshots can be compared directly. There is only a private
 * constructor, so classes outside this one never construct instances.
 */
package com.zentetor.thermalsdk.meterlink.model;

/**
 * Contains data received from the device when connected.
 */
@SuppressWarnings("unused") // Used in native
public class DeviceInfo {

    public int protocolVersion;
    public MeterType meterType;
    public int channelCount;
    public boolean isBatteryLow;
    public boolean isTriggerPressed;
    public boolean isSecondTriggerPressed;
    public boolean isAutoPowerOff;
    public String modelName;
    public String serialNumber;

    /**
     * Fields keep their Java defaults (0, false, null) until something assigns them.
     */
    private DeviceInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a DeviceInfo.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (protocolVersion != that.protocolVersion) return false;
        if (channelCount != that.channelCount) return false;
        if (isBatteryLow != that.isBatteryLow) return false;
        if (isTriggerPressed != that.isTriggerPressed) return false;
        if (isSecondTriggerPressed != that.isSecondTriggerPressed) return false;
        if (isAutoPowerOff != that.isAutoPowerOff) return false;
        if (meterType != that.meterType) return false;
        // modelName and serialNumber are dereferenced without a null check, so on this object both
        // must be set before equals is called; a null on the other object just yields false.
        if (!modelName.equals(that.modelName)) return false;

        return serialNumber.equals(that.serialNumber);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals with the usual multiplier 31, so equal objects hash
        // alike; meterType, modelName and serialNumber must be non-null here.
        int result = protocolVersion;
        result = 31 * result + meterType.hashCode();
        result = 31 * result + channelCount;
        result = 31 * result + (isBatteryLow ? 1 : 0);
        result = 31 * result + (isTriggerPressed ? 1 : 0);
        result = 31 * result + (isSecondTriggerPressed ? 1 : 0);
        result = 31 * result + (isAutoPowerOff ? 1 : 0);
        result = 31 * result + modelName.hashCode();
        result = 31 * result + serialNumber.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "protocolVersion=" + protocolVersion +
                ", meterType=" + meterType +
                ", channelCount=" + channelCount +
                ", isBatteryLow=" + isBatteryLow +
                ", isTriggerPressed=" + isTriggerPressed +
                ", isSecondTriggerPressed=" + isSecondTriggerPressed +
                ", isAutoPowerOff=" + isAutoPowerOff +
                ", modelName='" + modelName + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
