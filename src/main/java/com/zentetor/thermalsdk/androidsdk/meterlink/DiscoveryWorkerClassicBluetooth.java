package com.zentetor.thermalsdk.androidsdk.meterlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.meterlink.FlirBluetoothAdapter;
import com.zentetor.thermalsdk.meterlink.FlirBluetoothDevice;
import com.zentetor.thermalsdk.meterlink.MeterlinkException;
import com.zentetor.thermalsdk.meterlink.MeterlinkExceptionType;
import com.zentetor.thermalsdk.meterlink.OnMeterlinkDiscoveryEventListener;

/**
 * Finds Meterlink devices over classic Bluetooth: runs the adapter's inquiry and reports each found
 * device of the FLIR device class.
 */
final class DiscoveryWorkerClassicBluetooth {
    private static final String TAG = DiscoveryWorkerClassicBluetooth.class.getSimpleName();

    private final Context mContext;
    private final OnMeterlinkDiscoveryEventListener mListener;
    private final FlirBluetoothAdapter mBluetoothAdapter;
    private boolean mDiscovering;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AndroidBluetoothDevice flirDevice = device == null ? null : new AndroidBluetoothDevice(device);
                if (MeterlinkManager.isFlirDevice(flirDevice)) {
                    mListener.onMeterlinkDeviceFound(new MeterlinkDeviceClassicBluetooth(flirDevice));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                finish();
            }
        }
    };

    DiscoveryWorkerClassicBluetooth(Context context, OnMeterlinkDiscoveryEventListener listener, FlirBluetoothAdapter bluetoothAdapter) {
        mContext = context;
        mListener = listener;
        mBluetoothAdapter = bluetoothAdapter;
    }

    boolean isDiscovering() {
        return mDiscovering;
    }

    void startDiscovery() {
        BluetoothAdapter adapter = mBluetoothAdapter == null ? null : (BluetoothAdapter) mBluetoothAdapter.getAdapter();
        if (adapter == null) {
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_NOT_SUPPORTED));
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_TURNED_OFF));
            return;
        }
        if (mDiscovering || adapter.isDiscovering()) {
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_DISCOVERY_IN_PROGRESS));
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
        if (!adapter.startDiscovery()) {
            mContext.unregisterReceiver(mReceiver);
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_INTERNAL_ERROR, "startDiscovery failed"));
            return;
        }
        mDiscovering = true;
        ThermalLog.d(TAG, "startDiscovery()");
        mListener.onMeterlinkDiscoveryStarted();
    }

    void stopDiscovery() {
        if (mDiscovering) {
            ((BluetoothAdapter) mBluetoothAdapter.getAdapter()).cancelDiscovery();
            finish();
        }
    }

    private void finish() {
        if (!mDiscovering) {
            return;
        }
        mDiscovering = false;
        mContext.unregisterReceiver(mReceiver);
        mListener.onMeterlinkDiscoveryFinished();
    }

    /** An Android Bluetooth device as the SDK's FlirBluetoothDevice. */
    static final class AndroidBluetoothDevice implements FlirBluetoothDevice<BluetoothDevice> {
        private final BluetoothDevice mDevice;

        AndroidBluetoothDevice(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public BluetoothDevice getDevice() {
            return mDevice;
        }

        @Override
        public String getAddress() {
            return mDevice.getAddress();
        }

        @Override
        public String getName() {
            return mDevice.getName();
        }

        @Override
        public int getDeviceClass() {
            return mDevice.getBluetoothClass() == null ? 0 : mDevice.getBluetoothClass().getDeviceClass();
        }

        @Override
        public int getMajorDeviceClass() {
            return mDevice.getBluetoothClass() == null ? 0 : mDevice.getBluetoothClass().getMajorDeviceClass();
        }
    }
}
