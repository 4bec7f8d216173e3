package com.zentetor.thermalsdk.live.discovery;

import com.zentetor.thermalsdk.ErrorCode;

/**
 * Discovery error code
 */
public enum DiscoveryErrorCode {
    /**
     * The communication interface given as scan argument is not supported
     */
    INTERFACE_NOT_SUPPORTED,

    /**
     * A scan is already ongoing for the given communication interface.
     */
    ALREADY_SCANNING,

    /**
     * The discovery service for the given communication interface failed to start due to internal error in the
     * interface implementation.
     */
    INTERNAL_ERROR;

    /**
     * Converts the given DiscoveryErrorCode to a general ErrorCode.
     */
    public native ErrorCode toErrorCode();
}
