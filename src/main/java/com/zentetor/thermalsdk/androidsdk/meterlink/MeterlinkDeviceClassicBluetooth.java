/*
 * Connects to a meter over a classic Bluetooth RFCOMM socket and streams the received bytes to the
 * native frame parser on a background thread. connect creates and opens the socket on the caller's
 * thread and reports success. Then startSocketDataTransfer's thread reads up to 64 bytes at a time
 * until disconnect sets mDisconnect or a read fails. When the loop ends, that thread does the
 * teardown: it closes the socket, releases the native object through closeConnection and reports
 * the disconnect. Failures inside connect clean up the same way and report a typed
 * MeterlinkException.
 */
package com.zentetor.thermalsdk.androidsdk.meterlink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.meterlink.AbstractMeterlinkDevice;
import com.zentetor.thermalsdk.meterlink.FlirBluetoothDevice;
import com.zentetor.thermalsdk.meterlink.MeterlinkException;
import com.zentetor.thermalsdk.meterlink.MeterlinkExceptionType;
import com.zentetor.thermalsdk.meterlink.OnMeterlinkTransferEventListener;

import java.io.IOException;
import java.util.UUID;

public class MeterlinkDeviceClassicBluetooth extends AbstractMeterlinkDevice implements Parcelable {

    /**
     * Service UUID used to look up the RFCOMM channel when the socket is created.
     */
    private static final UUID SP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket mSocket;
    private static final String TAG = MeterlinkDeviceClassicBluetooth.class.getSimpleName();
    /**
     * Set by disconnect and checked by the reader loop only between reads, so a blocked read must
     * return before the loop ends.
     */
    private boolean mDisconnect;

    MeterlinkDeviceClassicBluetooth(final FlirBluetoothDevice device) {
        super(device, StoreManagerAndroid.getInstance());
    }

    /**
     * The socket reference is nulled only when close succeeds. The native handle is freed only
     * when it is nonzero and is then zeroed, so a second call does not free it again.
     */
    private void closeConnection() {
        if (mSocket != null) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
                ThermalLog.w(TAG, "Cannot close socket.");
            }
        }

        if (mNativeObjectReference != 0) {
            doNativeCleanup(mNativeObjectReference);
        }

        mNativeObjectReference = 0;
    }

    private void startSocketDataTransfer() {
        new Thread(() -> {
            // Reset on each new reader thread, so a flag left from an earlier session does not end
            // this loop at once.
            mDisconnect = false;

            while (!mDisconnect) {
                // A new 64-byte buffer for each read, so one call passes at most 64 bytes to the
                // parser.
                byte[] tempIn = new byte[64];
                if (mSocket == null) {
                    ThermalLog.w(TAG, "Cannot read data from NULL socket");
                    mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_READ_ERROR,
                            "Cannot read data from NULL socket"));
                    break;
                } else {
                    try {
                        // Blocks until data arrives. bytesRead tells the parser how much of the
                        // buffer is valid; for example, 20 bytes read gives parseFrame the 64-byte
                        // array with length 20.
                        int bytesRead = mSocket.getInputStream().read(tempIn);
                        ThermalLog.d(TAG, "Sending frame to native layer. (" + bytesRead + " bytes)");
                        ThermalLog.d(TAG, ThermalLog.bytesToHex(tempIn));
                        parseFrame(mNativeObjectReference, tempIn, bytesRead);
                        try {
                            // Waits 50 ms between reads; an interrupt only cuts the wait short.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // don't care about this exception.
                        }
                        if (mMeterlinkRawPacketListener != null) {
                            // The raw listener gets the whole 64-byte buffer, not only the
                            // bytesRead bytes.
                            mMeterlinkRawPacketListener.onPacketReceived(tempIn);
                        }
                    } catch (IOException e) {
                        ThermalLog.w(TAG, "Cannot read data : " + e.getMessage());
                        mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_READ_ERROR, e.getMessage()));
                        break;
                    }
                }
            }

            // Runs however the loop ended (flag, null socket or read error), so the socket and
            // native object are always released before the disconnect callback.
            closeConnection();
            mIsConnected = false;
            mIsConnecting = false;
            mOnMeterlinkTransferEventListener.onMeterlinkDisconnected(MeterlinkDeviceClassicBluetooth.this);
        }).start();
    }

    @Override
    public void connect(final OnMeterlinkTransferEventListener listener) {
        super.connect(listener);
        try {
            // Creates an RFCOMM socket that does not require an authenticated link.
            mSocket = ((BluetoothDevice) mDevice.getDevice()).createInsecureRfcommSocketToServiceRecord(SP_UUID);
        } catch (IOException e) {
            ThermalLog.w(TAG, "Acme: Failed to create BT socket : " + e.getMessage());
            mIsConnecting = false;
            closeConnection();
            listener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_CREATION_ERROR, e.getMessage()));
            return;
        }

        if (mSocket != null) {
            try {
                // Blocking connect on the caller's thread.
                mSocket.connect();
            } catch (IOException e) {
                ThermalLog.w(TAG, "Acme: Socket connection failed : " + e.getMessage());
                mIsConnecting = false;
                closeConnection();
                listener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_CONNECTION_ERROR, e.getMessage()));
                try {
                    // closeConnection has normally already closed and nulled the socket, so this
                    // close runs only when that earlier close threw.
                    if (mSocket != null) {
                        mSocket.close();
                        mSocket = null;
                    }
                } catch (IOException closeException) {
                    ThermalLog.w(TAG, "Cannot close socket " + closeException.getMessage());
                }

                return;
            }

            mIsConnected = true;
            mIsConnecting = false;
            listener.onMeterlinkConnected(this);
            // The reader thread starts only after the listener has been told about the connection.
            startSocketDataTransfer();
        } else {
            mIsConnecting = false;
            closeConnection();
            listener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_CREATION_ERROR, "Cannot read data from NULL socket"));
        }
    }

    @Override
    public boolean isBleDevice() {
        return false;
    }

    @Override
    public void disconnect() {
        // Only sets the flag; the reader thread closes the socket once its current read returns.
        mDisconnect = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable((BluetoothDevice) mDevice.getDevice(), i);
    }

    private MeterlinkDeviceClassicBluetooth(final OnMeterlinkTransferEventListener listener) {
        super(null, null);
        super.connect(listener);
    }

    public MeterlinkDeviceClassicBluetooth(Parcel in) {
        // Rebuilds the device from the single BluetoothDevice written by writeToParcel.
        super(new DiscoveryWorkerClassicBluetooth.AndroidBluetoothDevice(
                        (BluetoothDevice) in.readParcelable(BluetoothDevice.class.getClassLoader())),
                StoreManagerAndroid.getInstance());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MeterlinkDeviceClassicBluetooth createFromParcel(Parcel in) {
            return new MeterlinkDeviceClassicBluetooth(in);
        }

        @Override
        public MeterlinkDeviceClassicBluetooth[] newArray(int size) {
            return new MeterlinkDeviceClassicBluetooth[size];
        }
    };
}
