package com.zentetor.thermalsdk.meterlink;

import com.zentetor.thermalsdk.meterlink.model.DataReading;
import com.zentetor.thermalsdk.meterlink.model.MeterFileType;
import com.zentetor.thermalsdk.meterlink.model.SensorPoll;

/**
 * Abstract class representing a FLIR MeterLink-enabled device.
 */
public abstract class AbstractMeterlinkDevice {

    protected boolean mIsConnected;
    protected boolean mIsConnecting;

    protected OnMeterlinkTransferEventListener mOnMeterlinkTransferEventListener;
    protected MeterlinkRawPacketListener mMeterlinkRawPacketListener;

    /**
     * Can be null; getAddress and getDefaultName then return null, while equals and the custom
     * name methods depend on an address.
     */
    protected final FlirBluetoothDevice mDevice;
    /**
     * Zero means the native layer has not been initialized; connect sets it once and later calls
     * reuse it.
     */
    protected long mNativeObjectReference = 0;
    private final StoreManager mStoreManager;

    /**
     * Constructor for a MeterLink device.
     *
     * @param device       The Bluetooth device that shall be used for this MeterLink device.
     * @param storeManager An implementation that shall be used to handle Shared Preferences.
     */
    public AbstractMeterlinkDevice(final FlirBluetoothDevice device, final StoreManager storeManager) {
        mDevice = device;
        mStoreManager = storeManager;
    }

    /**
     * Initiate the connection to the remote device.
     *
     * @param listener OnMeterlinkTransferEventListener to be updated about the state of the connection.
     */
    public void connect(final OnMeterlinkTransferEventListener listener) {
        // Guarding on zero stops repeated connects from initializing a second native object for
        // the same device.
        if (mNativeObjectReference == 0) {
            // Initialize the native layer (once) for this MeterLink object.
            mNativeObjectReference = initNativeLayer();
        }

        mOnMeterlinkTransferEventListener = listener;
        // Only the connecting flag is set here; mIsConnected is left to subclasses.
        mIsConnecting = true;
    }

    /**
     * Disconnect an active connection to the remote device.
     */
    public abstract void disconnect();

    /**
     * Get the physical address of this device.
     *
     * @return Physical address of this device.
     */
    public String getAddress() {
        String address = null;
        if (mDevice != null) {
            address = mDevice.getAddress();
        }
        return address;
    }

    /**
     * Get the name of this device as advertised over Bluetooth.
     *
     * @return Name of this device as advertised over Bluetooth, or its address if the device does not advertise its name.
     * NULL if there is no Bluetooth device.
     */
    public String getDefaultName() {
        String name = null;
        if (mDevice != null) {
            name = mDevice.getName();
            // Devices that do not advertise a name fall back to their address.
            if (name == null) {
                name = mDevice.getAddress();
            }
        }
        return name;
    }

    /**
     * Get the custom name defined for this device.
     *
     * @return Custom name defined for this device.
     */
    public String getCustomName() {
        // The address is the key, so a device with no address throws instead of reading a shared
        // entry.
        final String prefKey = generatePreferenceKey();
        return mStoreManager.getCustomDeviceName(prefKey);
    }

    /**
     * Set a custom name for this device.
     *
     * @param deviceName Custom name for this device.
     */
    public void setCustomName(final String deviceName) {
        final String prefKey = generatePreferenceKey();
        mStoreManager.storeCustomDeviceName(prefKey, deviceName);
    }

    /**
     * Get a flag indicating whether this device is currently being connected to.
     *
     * @return True, if a connection attempt to the remote device is being carried out currently.
     * False, if the remote device is not being actively connected to.
     */
    public boolean isConnecting() {
        return mIsConnecting;
    }

    /**
     * Get a flag indicating whether this device is currently connected.
     *
     * @return True, if this device is connected currently; False, if this device is not connected currently.
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Get a flag indicating whether this device is a Bluetooth Low Energy device.
     *
     * @return True, if this device is a BLE device; False, otherwise.
     */
    public abstract boolean isBleDevice();

    /**
     * Set an optional listener after connecting to this device, to debug/log any raw packet obtained from this device.
     *
     * @param listener Optional listener after connecting to this device, to debug/log any raw packet obtained from this device.
     */
    public void setRawPacketListener(final MeterlinkRawPacketListener listener) {
        mMeterlinkRawPacketListener = listener;
    }

    /**
     * Compares two instances of AbstractMeterlinkDevice for equality.
     */
    @Override
    public boolean equals(final Object o) {
        // Equality depends on the address alone, so two wrappers of the same device are equal.
        // hashCode is derived from the same address.
        if (!(o instanceof AbstractMeterlinkDevice)) {
            return false;
        }

        final String otherAddress = ((AbstractMeterlinkDevice)o).getAddress();
        final String address = getAddress();
        // Throws NullPointerException when this device has no address, although a null address on
        // the other side just gives false.
        return address.equals(otherAddress);
    }

    @Override
    public int hashCode() {
        final String address = getAddress();
        return address == null ? 0 : address.hashCode();
    }

    private String generatePreferenceKey() {
        final String deviceAddress = getAddress();
        if (deviceAddress == null) {
            throw new NullPointerException("BluetoothDevice address is NULL!");
        }
        return deviceAddress;
    }

    /***************************************************************************************************
     *        SECTION WITH CALLBACKS INVOKED FROM NATIVE LAYER
     **************************************************************************************************/
    /**
     * Callback invoked by the native library when it encounters an error while parsing MeterLink packets.
     *
     * @param errorCode Native error code.
     */
    protected void jTriggerMeterlinkExceptionFromNative(final int errorCode) {
        MeterlinkException exception = null;
        // Maps native error codes 0 to 3 to specific parse errors; any other code becomes
        // PARSE_ERROR_UNKNOWN_ERROR.
        switch (errorCode) {
        case 0:
            exception = new MeterlinkException(MeterlinkExceptionType.PARSE_ERROR_INVALID_TYPE);
            break;
        case 1:
            exception = new MeterlinkException(MeterlinkExceptionType.PARSE_ERROR_UNINITIALIZED_DEVICE);
            break;
        case 2:
            exception = new MeterlinkException(MeterlinkExceptionType.PARSE_ERROR_BAD_PARAMETER);
            break;
        case 3:
            exception = new MeterlinkException(MeterlinkExceptionType.PARSE_ERROR_BAD_JPEG);
            break;
        default:
            exception = new MeterlinkException(MeterlinkExceptionType.PARSE_ERROR_UNKNOWN_ERROR);
        }
        // Any parse error ends the connection state before the listener is told, so the listener
        // sees both flags false.
        mIsConnected = false;
        mIsConnecting = false;
        // Throws NullPointerException if connect was never called, since the listener is set only
        // there.
        mOnMeterlinkTransferEventListener.onConnectionError(exception);
    }

    /**
     * Callback invoked by the native library when it successfully parses the data contained in a MeterLink reading packet.
     *
     * @param sensorPoll SensorPoll that contains the parsed data, of Normal or StatusLog type.
     */
    protected void jReceivedParsedDataFromNative(final SensorPoll sensorPoll) {
        mOnMeterlinkTransferEventListener.onDataReceived(sensorPoll);
    }

    /**
     * Callback invoked by the native library when it successfully parses the data contained in a MeterLink log packet.
     *
     * @param dataReading DataReading containing the parsed data.
     */
    protected void jReceivedParsedLogReadingFromNative(final DataReading dataReading) {
        mOnMeterlinkTransferEventListener.onLogReadingReceived(dataReading);
    }

    /**
     * Callback invoked by the native library to return a JPEG image decoded from MeterLink packet(s).
     *
     * @param imageData byte[] with the MeterLink image data.
     */
    protected void jReceivedJpegImageFromNative(final byte[] imageData) {
        mOnMeterlinkTransferEventListener.onJpegImageReceived(imageData);
    }

    /**
     * Callback invoked by the native library to return the status of data transfer.
     *
     * @param meterFileType   Integer representation of a MeterFileType corresponding to the data transfer being carried out.
     * @param percentComplete Percentage of the transfer that is complete
     * @param progress        Transfer progress
     */
    protected void jReceivedTransferProgressFromNative(final int meterFileType, final int percentComplete, final int progress) {
        // Out of range ordinals from native code fall back to LOG instead of throwing, for example
        // -1 or values().length.
        MeterFileType type = (meterFileType >= 0 && meterFileType < MeterFileType.values().length) ?
                MeterFileType.values()[meterFileType] :
                MeterFileType.LOG;
        mOnMeterlinkTransferEventListener.onProgress(type, percentComplete, progress);
    }

    /***************************************************************************************************
     *        NATIVE CALLS
     **************************************************************************************************/
    /**
     * Initialize the native layer for an AbstractMeterlinkDevice instance
     *
     * @return mNativeObjectReference -- used to invoke native methods for this object
     **/
    protected native long initNativeLayer();

    /**
     * Free up the resources allocated during initNativeLayer()
     *
     * @param nativeObjectReference -- The current instance of AbstractMeterlinkDevice. If the caller passes in a bad reference, the native code will crash.
     **/
    protected static native void doNativeCleanup(long nativeObjectReference);

    /**
     * Native call to parse MeterLink packet(s) for the given connected socket.
     *
     * @param inputBuffer          byte[] containing MeterLink packet(s).
     * @param bufferLength         Length of the Meterlink data packet.
     * @param nativeObjectReference - The current instance of AbstractMeterlinkDevice. If the caller passes in a bad reference, the native code will crash.
     */
    protected static native void parseFrame(long nativeObjectReference, byte[] inputBuffer, int bufferLength);
}
