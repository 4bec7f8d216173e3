/*
 * Static helpers that write a debug log line for a lost camera or a finished discovery. Each line
 * is tagged with the simple name of DiscoveryEventListener and includes the identity or interface
 * as a string.
 */
package com.zentetor.thermalsdk.live.discovery;

import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;
import com.zentetor.thermalsdk.log.ThermalLog;

public abstract class DiscoveryEventLog {
    public static void notifyCameraLost(DiscoveryEventListener listener, Identity cameraIdentity) {
        ThermalLog.d(DiscoveryEventListener.class.getSimpleName(), "onCameraLost() " + cameraIdentity);
    }

    public static void notifyDiscoveryFinished(DiscoveryEventListener listener, CommunicationInterface communicationInterface) {
        ThermalLog.d(DiscoveryEventListener.class.getSimpleName(), "onDiscoveryFinished() " + communicationInterface);
    }
}
