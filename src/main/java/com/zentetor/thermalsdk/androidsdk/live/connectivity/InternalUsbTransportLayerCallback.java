package com.zentetor.thermalsdk.androidsdk.live.connectivity;

import com.zentetor.thermalsdk.ErrorCode;

/**
 * Receives what UsbDriver reads from the camera and the changes of its link.
 */
interface InternalUsbTransportLayerCallback {
    void onCommunicationAvailabilityChange(boolean available);

    void onDataReceived(byte[] data, ProtocolType protocolType);

    void onError(ErrorCode errorCode);
}
