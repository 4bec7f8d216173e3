/*
 * A Bluetooth camera scanner that never finds a camera. Each scan reports an unsupported-interface
 * error for Bluetooth to the given listener, and poll and stop do nothing.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.content.Context;

import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.discovery.CameraScanner;
import com.zentetor.thermalsdk.live.discovery.DiscoveryErrorCode;
import com.zentetor.thermalsdk.live.discovery.DiscoveryEventListener;

final class BluetoothScanner implements CameraScanner {

    private final Context mContext;

    public BluetoothScanner(Context context) {
        mContext = context;
    }

    @Override
    public void close() throws Exception {
        stop();
    }

    @Override
    public void scan(DiscoveryEventListener discoveryEventListener) {
        // The error is delivered synchronously, so the listener's handler runs before scan
        // returns, and no listener is kept for later calls.
        discoveryEventListener.onDiscoveryError(CommunicationInterface.BLUETOOTH, DiscoveryErrorCode.INTERFACE_NOT_SUPPORTED.toErrorCode());
    }

    @Override
    public void poll() {

    }

    @Override
    public void stop() {

    }
}
