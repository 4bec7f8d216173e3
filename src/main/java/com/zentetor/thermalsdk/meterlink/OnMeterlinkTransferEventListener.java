package com.zentetor.thermalsdk.meterlink;

import com.zentetor.thermalsdk.meterlink.model.DataReading;
import com.zentetor.thermalsdk.meterlink.model.MeterFileType;
import com.zentetor.thermalsdk.meterlink.model.SensorPoll;

/**
 * Interface to receive data transfer notifications between a client and a MeterLink device.
 */
public interface OnMeterlinkTransferEventListener {

    /**
     * Get notified when a new MeterLink device has been successfully connected to.
     *
     * @param device The MeterLink device that has been successfully connected to.
     */
    void onMeterlinkConnected(AbstractMeterlinkDevice device);

    /**
     * Get notified when an ongoing connection to a MeterLink device has ended.
     *
     * @param device The MeterLink device that has been disconnected.
     */
    void onMeterlinkDisconnected(AbstractMeterlinkDevice device);

    /**
     * Get notified about the progress of an ongoing data transfer from a MeterLink device.
     */
    void onProgress(MeterFileType fileType, int percentageComplete, int progress);

    /**
     * Get notified when a connection error has occurred in the exchange of data between the client and the MeterLink device.
     *
     * @param exception The MeterlinkException containing the error type and any extra description for the exception
     */
    void onConnectionError(MeterlinkException exception);

    /**
     * Get notified when valid, parsed data has been received from a connected MeterLink device.
     *
     * @param sensorPoll SensorPoll containing a SensorParamTable filled with (potentially) valid sample values from a MeterLink device.
     */
    void onDataReceived(SensorPoll sensorPoll);

    /**
     * Get notified when valid, parsed log data has been received from a connected MeterLink device.
     *
     * @param dataReading DataReading containing parsed data.
     */
    void onLogReadingReceived(DataReading dataReading);

    /**
     * Get notified when valid image data, in the JPEG format, has been received from a connected MeterLink device.
     *
     * @param imageData byte[] containing JPEG-formatted thermal image data.
     */
    void onJpegImageReceived(byte[] imageData);

    /**
     * Get notified when a MeterLink BLE module is in the middle of transferring some data.
     *
     * @param transferType The type of BLE transfer that is happening currently.
     */
    void onBleTransferInProgress(MeterlinkBleTransferType transferType);
}
