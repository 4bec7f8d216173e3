package com.zentetor.thermalsdk.live.discovery;

import com.zentetor.thermalsdk.ErrorCode;
import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;

/**
 * Listener for discovery events. Should be handed over when starting a scan.
 */
public interface DiscoveryEventListener {
    /**
     * Called if an error occurred in a discovery interface.
     *
     * @param communicationInterface the communication interface where the error occurred.
     * @param errorCode              Error enum.
     */
    void onDiscoveryError(final CommunicationInterface communicationInterface, final ErrorCode errorCode);

    /**
     * Called each time a new camera has been found during discovery.
     *
     * @param cameraIdentity Identity of the found camera.
     */
    void onCameraFound(final Identity cameraIdentity);

    /**
     * Called each time a camera is no longer found during discovery.
     *
     * @param cameraIdentity Identity of the lost camera.
     */
    void onCameraLost(final Identity cameraIdentity);

    /**
     * Called when discovery has been finished for given discovery interface (no more cameras will be found).
     *
     * @param communicationInterface the discovery interface that is finished with discovery
     */
    void onDiscoveryFinished(final CommunicationInterface communicationInterface);
}
