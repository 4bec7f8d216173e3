package com.zentetor.thermalsdk.live;

import java.util.Objects;

/**
 * Identifies a camera found by discovery: the interface it was found on, its type, a device id
 * and, for network cameras, its IP settings (null otherwise).
 */
public final class Identity {
    public final CommunicationInterface communicationInterface;
    public final CameraType cameraType;
    public final String deviceId;
    public final IpSettings ipSettings;

    public Identity(CommunicationInterface communicationInterface, CameraType cameraType, String deviceId, IpSettings ipSettings) {
        this.communicationInterface = communicationInterface;
        this.cameraType = cameraType;
        this.deviceId = deviceId;
        this.ipSettings = ipSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Identity that = (Identity) o;
        return communicationInterface == that.communicationInterface &&
               cameraType == that.cameraType &&
               Objects.equals(deviceId, that.deviceId) &&
               Objects.equals(ipSettings, that.ipSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(communicationInterface, cameraType, deviceId, ipSettings);
    }

    @Override
    public String toString() {
        return "Identity{" +
                "communicationInterface=" + communicationInterface +
                ", cameraType=" + cameraType +
                ", deviceId='" + deviceId + '\'' +
                ", ipSettings=" + ipSettings +
                '}';
    }
}
