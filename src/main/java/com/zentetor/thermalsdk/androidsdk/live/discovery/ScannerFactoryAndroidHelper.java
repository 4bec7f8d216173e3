/*
 * Registers Android scanner factories for USB, network and Bluetooth with the shared
 * ScannerFactory, and each factory captures the given context.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.content.Context;

import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.discovery.ScannerFactory;

final class ScannerFactoryAndroidHelper {
    /**
     * Registers all Android specific camera scanners.
     */
    static void registerAndroidScanners(Context context) {
        ScannerFactory.getInstance().register(CommunicationInterface.USB, () -> new UsbScanner(context));
        // USB and Bluetooth build a new scanner on each factory call, but the network entry goes
        // through WifiScanner.getInstance instead.
        ScannerFactory.getInstance().register(CommunicationInterface.NETWORK, () -> WifiScanner.getInstance(context));

        ScannerFactory.getInstance().register(CommunicationInterface.BLUETOOTH, () -> new BluetoothScanner(context));
    }
}
