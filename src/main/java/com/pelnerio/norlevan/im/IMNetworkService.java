/*
 * Watches connectivity through NetworkEvents on a private otto Bus and, while Wi-Fi is connected
 * without internet, tries to move to a saved network found in the latest scan. onCreate makes sure
 * the log file exists, subscribes to connectivity events, registers scanReceiver for scan results
 * and starts one scan. onConnectivityChanged keeps status current, scanReceiver checks it, and
 * connectToKnownNetwork enables the first match.
 */
package com.pelnerio.norlevan.im;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import app.notification.AppContext;
import app.util.AndroidUtils;

import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IMNetworkService extends Service {

    public IMNetworkService() {
    }

    private NetworkEvents networkEvents;
    /**
     * Null until the first connectivity event, so scanReceiver does nothing before one arrives.
     */
    NetworkStatus status;

    final String dateFormat = "MM/dd/yyyy HH:mm:ss";

    /**
     * Holds the list being matched inside connectToKnownNetwork and is cleared when that pass
     * ends, so an empty list means no pass is under way.
     */
    List scanResults = new ArrayList();

    private ArrayList ignoredNetworks = new ArrayList();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scan results are acted on only in CONNECTED_NO_INTERNET; with internet, offline or
            // other states they are ignored.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())
                    && status == NetworkStatus.CONNECTED_NO_INTERNET) {
                WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = wifi.getScanResults();
                if (scanResults.size() == 0) {
                    connectToKnownNetwork(results);
                }
            }
        }
    };

    /**
     * Creates the network_log directory under the app root and an empty network_log.txt when
     * missing, then returns the file's path; a failed file creation is only printed.
     */
    private String getLogFilePath() {
        File fileRoot = AppContext.getRootDir();
        File parentPath = new File(fileRoot.getAbsolutePath() + "/network_log");
        if(!parentPath.exists()) {
            parentPath.mkdir();
        }

        File logFile = new File(parentPath, "network_log.txt");
        try {
            if(!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return logFile.getAbsolutePath();
    }

    /**
     * Walks scan results in order and, for each, the saved networks; the first pair with equal
     * SSIDs whose SSID is not in ignoredNetworks is enabled and the method stops. When the saved
     * list is unavailable it returns without touching scanResults.
     */
    private synchronized void connectToKnownNetwork(List scanResults) {
        WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();

        if(configuredNetworks == null) {
            return;
        }

        this.scanResults = scanResults;
        for (Object scanResult1 : scanResults) {
            ScanResult scanResult = (ScanResult) scanResult1;
            for (Object configuredNetwork1 : configuredNetworks) {
                WifiConfiguration configuredNetwork = (WifiConfiguration) configuredNetwork1;
                // Saved SSIDs carry surrounding double quotes, which are stripped so they compare
                // with the plain SSID of a scan result.
                String configuredSSID = configuredNetwork.SSID.replace("\"", "");
                String scanSSID = scanResult.SSID;
                if (!ignoredNetworks.contains(configuredSSID)
                        && configuredSSID.equals(scanSSID)) {
                    enableWifiNetwork(configuredNetwork);
                    this.scanResults.clear();
                    return;
                }
            }
        }
        this.scanResults.clear();
    }

    private void enableWifiNetwork(WifiConfiguration configuredNetwork) {
        WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        int netId = wifi.addNetwork(configuredNetwork);
        // Passing true disables the other saved networks, so the device is steered onto this one
        // instead of choosing for itself.
        wifi.enableNetwork(netId, true);
        wifi.setWifiEnabled(true);
    }

    private void scheduleScan() {
        startScan();
    }

    private void startScan() {
        WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        wifi.startScan();
    }

    private void initNetworkEvents() {
        Bus bus = new Bus();
        networkEvents = new NetworkEvents(this, bus);
        // Registering the service on the bus lets onConnectivityChanged receive the
        // ConnectivityChanged events that NetworkEvents posts.
        bus.register(this);
        networkEvents.register();
    }

    @Subscribe
    public void onConnectivityChanged(ConnectivityChanged event) {
        switch (event.getConnectivityStatus()) {
            case OFFLINE: status = NetworkStatus.OFFLINE; break;
            case WIFI_CONNECTED_HAS_INTERNET: status = NetworkStatus.CONNECTED_HAVE_INTERNET; break;
            case WIFI_CONNECTED_HAS_NO_INTERNET: status = NetworkStatus.CONNECTED_NO_INTERNET; break;
            default: status = NetworkStatus.OTHER;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getLogFilePath();
        initNetworkEvents();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        AndroidUtils.registerExportedReceiver(this, scanReceiver, filter);
        scheduleScan();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public enum NetworkStatus {
        OFFLINE, CONNECTED_NO_INTERNET, CONNECTED_HAVE_INTERNET, OTHER
    }
}
