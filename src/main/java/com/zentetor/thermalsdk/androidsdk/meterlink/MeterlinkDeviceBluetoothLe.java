/*
 * Connects to a meter over Bluetooth Low Energy through Android's GATT API and passes each value
 * from one data characteristic to the native frame parser. On connect, the callback requests an
 * MTU. When that change succeeds it looks up the meterlink service, running service discovery
 * first if the service is not already cached, and handleBleGattService then enables notifications
 * on the data characteristic and queues reads of the service's characteristics. Reads are issued
 * one at a time: readNextCharacteristic starts one, and onDescriptorWrite and onCharacteristicRead
 * each advance the queue. Notified and read values of the data characteristic both go to
 * parseFrame and then to the raw packet listener.
 */
package com.zentetor.thermalsdk.androidsdk.meterlink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.meterlink.AbstractMeterlinkDevice;
import com.zentetor.thermalsdk.meterlink.FlirBluetoothDevice;
import com.zentetor.thermalsdk.meterlink.MeterlinkBleTransferType;
import com.zentetor.thermalsdk.meterlink.MeterlinkException;
import com.zentetor.thermalsdk.meterlink.MeterlinkExceptionType;
import com.zentetor.thermalsdk.meterlink.OnMeterlinkTransferEventListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class MeterlinkDeviceBluetoothLe extends AbstractMeterlinkDevice implements Parcelable {

    private static final String TAG = MeterlinkDeviceBluetoothLe.class.getSimpleName();
    /**
     * MTU size requested as soon as the link is up; service handling only begins after
     * onMtuChanged reports success.
     */
    private static final int BLE_MTU_CHUNK_SIZE = 67;
    private Context mContext;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Characteristics still to be read. handleBleGattService fills it, and each read or
     * descriptor-write callback takes the next entry through readNextCharacteristic.
     */
    private final Queue<BluetoothGattCharacteristic> mPendingReads = new LinkedList<>();

    MeterlinkDeviceBluetoothLe(final FlirBluetoothDevice device, Context context) {
        super(device, StoreManagerAndroid.getInstance());
        mContext = context;
    }

    /**
     * Enables notifications on the data characteristic and queues every characteristic of the
     * service for reading. The first read starts here only if no descriptor write is pending;
     * otherwise onDescriptorWrite starts it, because Android GATT handles one request at a time.
     */
    private void handleBleGattService(BluetoothGattService service) {
        ThermalLog.d(TAG, "handleBleGattService(): " + service.getUuid());

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        if (characteristics != null) {
            // Cleared so a service handled again after a reconnect does not leave characteristics
            // from the earlier pass in the queue.
            mPendingReads.clear();
            boolean descriptorPending = false;
            ThermalLog.d(TAG, "found Characteristics: " + characteristics.size());
            for (BluetoothGattCharacteristic c : characteristics) {
                if (c.getUuid().toString().equalsIgnoreCase("E9A8B8C1-B91E-10A1-5241-C4D951378343")) {
                    int charaProp = c.getProperties();
                    // Notifications are enabled only when the data characteristic advertises the
                    // notify property; otherwise its value arrives only through the queued read.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        ThermalLog.d(TAG, "Registering for notifications");
                        // This only enables local delivery of notifications; the descriptor write
                        // below asks the device itself to send them.
                        mBluetoothGatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // descriptorPending is set only when the write is accepted. If it is
                        // refused, the reads start at once so the chain is not left waiting for an
                        // onDescriptorWrite that never comes.
                        if (mBluetoothGatt.writeDescriptor(descriptor)) {
                            descriptorPending = true;
                        }
                    }
                }

                // Queued for every characteristic, not only the data one, and read one at a time.
                // onCharacteristicRead then ignores every UUID except the data characteristic.
                mPendingReads.add(c);
            }
            if (!descriptorPending) {
                readNextCharacteristic();
            }
        } else {
            ThermalLog.d(TAG, "Could not read GATT Service Characteristics.");
            // A null characteristic list is reported to the listener as BLE_SERVICE_ERROR, and no
            // reads are started.
            mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR,
                    "Could not read GATT Service Characteristics."));
        }
    }

    /**
     * Takes entries until one read is accepted. Refused entries are dropped and not retried. For a
     * queue [A, B, C] where A is refused and B is accepted, it returns with C waiting for B's
     * onCharacteristicRead. It stops when the queue is empty or once disconnect has cleared
     * mBluetoothGatt.
     */
    private void readNextCharacteristic() {
        BluetoothGattCharacteristic next;
        while (mBluetoothGatt != null && (next = mPendingReads.poll()) != null) {
            if (mBluetoothGatt.readCharacteristic(next)) {
                return;
            }
        }
    }

    @Override
    public void connect(final OnMeterlinkTransferEventListener listener) {
        super.connect(listener);
        // An existing handle is reconnected in place, so the callback registered on first creation
        // keeps handling its events.
        if (mBluetoothGatt != null) {
            ThermalLog.d(TAG, "connect(): reuse existing connection.");
            mBluetoothGatt.connect();
        } else {
            ThermalLog.d(TAG, "connect(): create new connection.");
            // autoConnect is false, so Android makes a direct connection attempt instead of
            // waiting in the background for the device.
            mBluetoothGatt = ((BluetoothDevice) mDevice.getDevice()).connectGatt(mContext, false, new BluetoothGattCallback() {
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    if (characteristic.getUuid().toString().equalsIgnoreCase("E9A8B8C1-B91E-10A1-5241-C4D951378343")) {
                        ThermalLog.d(TAG, "onCharacteristicChanged -> parseFrame() in native layer");
                        byte[] value = characteristic.getValue();
                        ThermalLog.d(TAG, ThermalLog.bytesToHex(value));
                        // The listener gets the transfer type derived from the raw value before
                        // the value is parsed.
                        mOnMeterlinkTransferEventListener.onBleTransferInProgress(MeterlinkBleTransferType.getTransferType(value));
                        parseFrame(mNativeObjectReference, value, value.length);
                        if (mMeterlinkRawPacketListener != null) {
                            mMeterlinkRawPacketListener.onPacketReceived(value);
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // The read chain starts here whatever the write status is, so a failed
                    // descriptor write does not stall the reads.
                    readNextCharacteristic();
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Reads of other characteristics are ignored, but the queue still advances
                    // below.
                    if (characteristic.getUuid().toString().equalsIgnoreCase("E9A8B8C1-B91E-10A1-5241-C4D951378343")) {
                        ThermalLog.d(TAG, "onCharacteristicRead -> parseFrame() in native layer");
                        byte[] value = characteristic.getValue();
                        ThermalLog.d(TAG, ThermalLog.bytesToHex(value));
                        parseFrame(mNativeObjectReference, value, value.length);
                        if (mMeterlinkRawPacketListener != null) {
                            mMeterlinkRawPacketListener.onPacketReceived(value);
                        }
                    }
                    readNextCharacteristic();
                }

                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                    ThermalLog.d(TAG, "onConnectionStateChange(): Status: " + status);

                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            ThermalLog.d(TAG, "STATE_CONNECTED");
                            // The rest of setup waits for onMtuChanged.
                            boolean res = mBluetoothGatt.requestMtu(BLE_MTU_CHUNK_SIZE);
                            ThermalLog.d(TAG, "Requesting MTU: " + res);

                            // A refused request is reported as an error, and the state and
                            // connected callback below still follow.
                            if (!res) {
                                mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR,
                                        "Could not request desired MTU size."));
                            }

                            mIsConnecting = false;
                            mIsConnected = true;
                            mOnMeterlinkTransferEventListener.onMeterlinkConnected(MeterlinkDeviceBluetoothLe.this);
                            break;
                        // mBluetoothGatt is kept here, so a later connect reuses it through
                        // gatt.connect().
                        case BluetoothProfile.STATE_DISCONNECTED:
                            ThermalLog.d(TAG, "STATE_DISCONNECTED");
                            mIsConnected = false;
                            mIsConnecting = false;
                            mOnMeterlinkTransferEventListener.onMeterlinkDisconnected(MeterlinkDeviceBluetoothLe.this);
                            break;
                        default:
                            ThermalLog.d(TAG, "STATE_OTHER");
                            break;
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    ThermalLog.d(TAG, "onMtuChanged(): mtu: " + mtu + ", status: " + status);

                    // A cached service is handled at once. Otherwise discoverServices continues
                    // the setup in onServicesDiscovered.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService service = gatt.getService(UUID.fromString("D813BF66-5E61-188C-3D47-2487320A8B6E"));
                        if (service != null) {
                            ThermalLog.d(TAG, "Meterlink service already available: " + service.toString());
                            handleBleGattService(service);
                        } else {
                            ThermalLog.d(TAG, "No Meterlink service available, starting services discovery...");
                            gatt.discoverServices();
                        }
                    } else {
                        mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR,
                                "Could not request desired MTU size."));
                    }
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                    ThermalLog.d(TAG, "onServicesDiscovered(): status: " + status);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = gatt.getServices();
                        ThermalLog.d(TAG, "onServicesDiscovered(): found services: " + services.size());
                        BluetoothGattService service = gatt.getService(UUID.fromString("D813BF66-5E61-188C-3D47-2487320A8B6E"));
                        if (service != null) {
                            ThermalLog.d(TAG, "Found Meterlink service: " + service.toString());
                            handleBleGattService(service);
                        } else {
                            // A successful discovery that lacks the meterlink service gets the
                            // same error as a failed discovery.
                            mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR,
                                    "Could not find requested GATT Service."));
                        }
                    } else {
                        mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.BLE_SERVICE_ERROR,
                                "Could not find requested GATT Service."));
                    }
                }
            });
        }
    }

    @Override
    public void disconnect() {
        ThermalLog.d(TAG, "disconnect()");
        // close releases the handle, and nulling it makes the next connect build a new GATT
        // connection with a new callback.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mIsConnected = false;
        mIsConnecting = false;
    }

    @Override
    public boolean isBleDevice() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the BluetoothDevice is written; the Parcel constructor reads it back.
        parcel.writeParcelable((BluetoothDevice) mDevice.getDevice(), i);
    }

    public MeterlinkDeviceBluetoothLe(Parcel in) {
        // The device read from the parcel is wrapped in
        // DiscoveryWorkerClassicBluetooth.AndroidBluetoothDevice. No Context is restored.
        super(new DiscoveryWorkerClassicBluetooth.AndroidBluetoothDevice(
                        (BluetoothDevice) in.readParcelable(BluetoothDevice.class.getClassLoader())),
                StoreManagerAndroid.getInstance());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MeterlinkDeviceBluetoothLe createFromParcel(Parcel in) {
            return new MeterlinkDeviceBluetoothLe(in);
        }

        @Override
        public MeterlinkDeviceBluetoothLe[] newArray(int size) {
            return new MeterlinkDeviceBluetoothLe[size];
        }
    };
}
