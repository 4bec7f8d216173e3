/*
 * Finds Meterlink devices over Bluetooth LE, classic Bluetooth, or both one after the other, and
 * passes found devices, errors, start events and finish events to the caller's listener. Each
 * transport has a worker that is created the first time that transport starts and is reused after
 * that. In AUTO mode, the default, an internal listener chains the two: BLE runs first, its finish
 * starts classic discovery, and only the second finish reaches the caller. The mode can only
 * change while neither worker is discovering. Construction also initializes the
 * StoreManagerAndroid singleton.
 */
package com.zentetor.thermalsdk.androidsdk.meterlink;

import android.content.Context;

import com.zentetor.thermalsdk.androidsdk.live.discovery.PermissionHandler;
import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.meterlink.AbstractMeterlinkDevice;
import com.zentetor.thermalsdk.meterlink.FlirBluetoothAdapter;
import com.zentetor.thermalsdk.meterlink.FlirBluetoothDevice;
import com.zentetor.thermalsdk.meterlink.MeterlinkException;
import com.zentetor.thermalsdk.meterlink.OnMeterlinkDiscoveryEventListener;

public final class MeterlinkManager {
    private static final String TAG = MeterlinkManager.class.getSimpleName();

    /**
     * isFlirDevice accepts a device only when its major class equals the first value and its
     * device class equals the second.
     */
    private static final int BLUETOOTH_FLIR_CLASS = 0x1000;
    private static final int BLUETOOTH_FLIR_SUBCLASS = 0x1050;

    static final String METERLINK_SERVICE_UUID_STRING = "D813BF66-5E61-188C-3D47-2487320A8B6E";
    static final String METERLINK_CHARACTERISTIC_UUID_STRING = "E9A8B8C1-B91E-10A1-5241-C4D951378343";
    static final String METERLINK_CHARACTERISTIC_DESCRIPTOR_UUID_STRING = "00002902-0000-1000-8000-00805f9b34fb";

    private final OnMeterlinkDiscoveryEventListener mOnMeterlinkDiscoveryEventListener;

    private DiscoveryWorkerBluetoothLe mDiscoveryWorkerBluetoothLe;
    private DiscoveryWorkerClassicBluetooth mDiscoveryWorkerClassicBluetooth;

    private FlirBluetoothAdapter mBluetoothAdapter;

    private DiscoveryMode mDiscoveryMode;

    /**
     * Created on the first AUTO start and kept for later AUTO runs; it reads and updates the
     * shared mFinishedDiscoveryCount field.
     */
    private OnMeterlinkDiscoveryEventListener mInternalOnMeterlinkDiscoveryEventListener;
    /**
     * Counts finish events within one AUTO run: 0 during the BLE phase, 1 once classic discovery
     * has been started, and 2 when the run is reported finished.
     */
    private int mFinishedDiscoveryCount;
    private Context mContext;

    public MeterlinkManager(Context context, final OnMeterlinkDiscoveryEventListener listener, FlirBluetoothAdapter bluetoothAdapter) {
        mOnMeterlinkDiscoveryEventListener = listener;
        mBluetoothAdapter = bluetoothAdapter;
        mDiscoveryMode = DiscoveryMode.AUTO;
        mContext = context;
        //Store manager setup
        StoreManagerAndroid.init(context);
    }

    /**
     * Determines, based on the Bluetooth class from the provided BluetoothDevice, whether it is a FLIR device or not.
     *
     * @param flirBluetoothDevice which Bluetooth device should be checked
     * @return true if it's a FLIR device, false otherwise
     */
    static boolean isFlirDevice(final FlirBluetoothDevice flirBluetoothDevice) {
        //Check class of the device
        if (flirBluetoothDevice != null) {
            int majorDeviceClass = flirBluetoothDevice.getMajorDeviceClass();
            int deviceClass = flirBluetoothDevice.getDeviceClass();
            ThermalLog.d(TAG, "isFlirDevice(): Name=" + flirBluetoothDevice.getName() + " Class=" + majorDeviceClass + " : " + deviceClass);
            // Both values must match, so a device with the expected major class but a different
            // device class gives false, as does a null device.
            if (majorDeviceClass == BLUETOOTH_FLIR_CLASS && deviceClass == BLUETOOTH_FLIR_SUBCLASS) {
                return true;
            }
        } else {
            ThermalLog.w(TAG, "isFlirDevice(): device == null");
        }
        return false;
    }

    private void startBleDiscovery(final OnMeterlinkDiscoveryEventListener onMeterlinkDiscoveryEventListener) {
        // The worker is built only once, so the listener passed here takes effect only on the
        // first call; later calls reuse the worker with its original listener.
        if (mDiscoveryWorkerBluetoothLe == null) {
            mDiscoveryWorkerBluetoothLe = new DiscoveryWorkerBluetoothLe(mContext, onMeterlinkDiscoveryEventListener, mBluetoothAdapter);
        }
        mDiscoveryWorkerBluetoothLe.startDiscovery();
    }

    private void startClassicBtDiscovery(final OnMeterlinkDiscoveryEventListener onMeterlinkDiscoveryEventListener) {
        // Built only once, so its listener is whichever one the first call supplied: the caller's
        // in CLASSIC mode, or the internal chaining listener in AUTO mode.
        if (mDiscoveryWorkerClassicBluetooth == null) {
            mDiscoveryWorkerClassicBluetooth = new DiscoveryWorkerClassicBluetooth(mContext, onMeterlinkDiscoveryEventListener, mBluetoothAdapter);
        }
        mDiscoveryWorkerClassicBluetooth.startDiscovery();
    }

    public DiscoveryMode getDiscoveryMode() {
        return mDiscoveryMode;
    }

    /**
     * Check whether Bluetooth is enabled on this device or not.
     *
     * @return true if it is enabled, false otherwise
     */
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Determines whether the discovery is already in progress or if it has been started but not stopped yet.
     *
     * @return true if in progress, false otherwise
     */
    public boolean isDiscovering() {
        // A worker that was never created counts as not discovering, so this is false before the
        // first start.
        return (mDiscoveryWorkerBluetoothLe != null && mDiscoveryWorkerBluetoothLe.isDiscovering()) ||
                (mDiscoveryWorkerClassicBluetooth != null && mDiscoveryWorkerClassicBluetooth.isDiscovering());
    }

    public void setDiscoveryMode(DiscoveryMode discoveryMode) {
        // Keeps the mode from being switched in the middle of a run, including between the BLE and
        // classic phases of AUTO, by throwing IllegalStateException.
        if (isDiscovering()) {
            throw new IllegalStateException("Can't set discovery mode while discovery is in progress!");
        }
        mDiscoveryMode = discoveryMode;
    }

    public void startDiscovery() {
        ThermalLog.d(TAG, "startDiscovery()");

        // Bluetooth permissions are checked before any worker is created or started.
        PermissionHandler.checkBluetoothPermissions(mContext);
        switch (mDiscoveryMode) {
            case BLE:
                startBleDiscovery(mOnMeterlinkDiscoveryEventListener);
                break;
            case CLASSIC:
                startClassicBtDiscovery(mOnMeterlinkDiscoveryEventListener);
                break;
            case AUTO:
                // Reset on each run so the internal listener treats the next finish as the end of
                // the BLE phase.
                mFinishedDiscoveryCount = 0;
                //Create our internal callback if it does not already exist
                if (mInternalOnMeterlinkDiscoveryEventListener == null) {
                    mInternalOnMeterlinkDiscoveryEventListener = new OnMeterlinkDiscoveryEventListener() {
                        @Override
                        public void onMeterlinkDeviceFound(final AbstractMeterlinkDevice device) {
                            // Devices and errors from both phases are passed on unchanged.
                            mOnMeterlinkDiscoveryEventListener.onMeterlinkDeviceFound(device);
                        }

                        @Override
                        public void onMeterlinkDiscoveryError(final MeterlinkException exception) {
                            mOnMeterlinkDiscoveryEventListener.onMeterlinkDiscoveryError(exception);
                        }

                        @Override
                        public void onMeterlinkDiscoveryFinished() {
                            // Trace: BLE finishes, the count goes from 0 to 1 and classic
                            // discovery starts; classic finishes, the count goes from 1 to 2 and
                            // the caller gets a single finish event.
                            if (++mFinishedDiscoveryCount == 1) {//When BLE discovery finishes, start classic discovery
                                startClassicBtDiscovery(mInternalOnMeterlinkDiscoveryEventListener);
                            } else {
                                mOnMeterlinkDiscoveryEventListener.onMeterlinkDiscoveryFinished();
                            }
                        }

                        @Override
                        public void onMeterlinkDiscoveryStarted() {
                            // Classic discovery's start event arrives with the count at 1 and is
                            // dropped, so the caller sees one start per AUTO run.
                            if (mFinishedDiscoveryCount == 0) {//Only report the start of the first (BLE) discovery
                                mOnMeterlinkDiscoveryEventListener.onMeterlinkDiscoveryStarted();
                            }
                        }
                    };
                }
                //First start BLE discovery, and after it's finished, start classic Bluetooth discovery

                startBleDiscovery(mInternalOnMeterlinkDiscoveryEventListener);
                break;
        }
    }

    public void stopDiscovery() {
        ThermalLog.d(TAG, "stopDiscovery()");

        // Stops each worker that exists, whatever the current mode.
        if (mDiscoveryWorkerBluetoothLe != null) {
            mDiscoveryWorkerBluetoothLe.stopDiscovery();
        }
        if (mDiscoveryWorkerClassicBluetooth != null) {
            mDiscoveryWorkerClassicBluetooth.stopDiscovery();
        }
    }

    public enum DiscoveryMode {
        /**
         * Automatically determines which discovery should be used.
         */
        AUTO,
        /**
         * Bluetooth Low Energy discovery
         */
        BLE,
        /**
         * Classic Bluetooth discovery
         */
        CLASSIC
    }


}
