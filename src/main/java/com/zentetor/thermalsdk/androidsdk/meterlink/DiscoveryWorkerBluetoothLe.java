package com.zentetor.thermalsdk.androidsdk.meterlink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.meterlink.FlirBluetoothAdapter;
import com.zentetor.thermalsdk.meterlink.MeterlinkException;
import com.zentetor.thermalsdk.meterlink.MeterlinkExceptionType;
import com.zentetor.thermalsdk.meterlink.OnMeterlinkDiscoveryEventListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds Meterlink devices over Bluetooth LE: scans for the Meterlink service for a fixed time and
 * reports each device once.
 */
final class DiscoveryWorkerBluetoothLe {
    private static final String TAG = DiscoveryWorkerBluetoothLe.class.getSimpleName();
    private static final long SCAN_PERIOD_MS = 10000;

    private final Context mContext;
    private final OnMeterlinkDiscoveryEventListener mListener;
    private final FlirBluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mFoundAddresses = new HashSet<>();
    private BluetoothLeScanner mScanner;
    private boolean mDiscovering;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getDevice() != null && mFoundAddresses.add(result.getDevice().getAddress())) {
                mListener.onMeterlinkDeviceFound(new MeterlinkDeviceBluetoothLe(
                        new DiscoveryWorkerClassicBluetooth.AndroidBluetoothDevice(result.getDevice()), mContext));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ThermalLog.w(TAG, "onScanFailed(): " + errorCode);
            mDiscovering = false;
            mHandler.removeCallbacks(mStopRunnable);
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_INTERNAL_ERROR, "BLE scan failed: " + errorCode));
            mListener.onMeterlinkDiscoveryFinished();
        }
    };

    private final Runnable mStopRunnable = this::stopDiscovery;

    DiscoveryWorkerBluetoothLe(Context context, OnMeterlinkDiscoveryEventListener listener, FlirBluetoothAdapter bluetoothAdapter) {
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
        if (mDiscovering) {
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_DISCOVERY_IN_PROGRESS));
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            mListener.onMeterlinkDiscoveryError(new MeterlinkException(MeterlinkExceptionType.BLUETOOTH_NOT_SUPPORTED));
            return;
        }
        mFoundAddresses.clear();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(MeterlinkManager.METERLINK_SERVICE_UUID_STRING)).build();
        mDiscovering = true;
        ThermalLog.d(TAG, "startDiscovery()");
        mListener.onMeterlinkDiscoveryStarted();
        mScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
        mHandler.postDelayed(mStopRunnable, SCAN_PERIOD_MS);
    }

    void stopDiscovery() {
        if (!mDiscovering) {
            return;
        }
        mHandler.removeCallbacks(mStopRunnable);
        mDiscovering = false;
        mScanner.stopScan(mScanCallback);
        mListener.onMeterlinkDiscoveryFinished();
    }
}
