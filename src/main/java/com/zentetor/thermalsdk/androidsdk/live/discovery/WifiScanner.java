/*
 * Keeps one process-wide Wi-Fi camera scanner that, on scan(), checks Wi-Fi permissions, decides
 * between hotspot mode and connected-station mode, registers a broadcast receiver for supplicant
 * and hotspot state, and starts a WifiScannerNsd worker. poll() forwards to that worker, and
 * stop() unregisters the receiver and drops the worker, so a later scan() builds a fresh one. When
 * the receiver sees a relevant network change it calls stop() and reports NETWORK_DISCONNECTED to
 * the listener saved alongside the worker. isHotspotMode is written by scan() and read by the
 * receiver.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.discovery.CameraScanner;
import com.zentetor.thermalsdk.live.discovery.DiscoveryEventListener;
import com.zentetor.thermalsdk.log.ThermalLog;

/**
 * A class that handles discovering cameras that are connected to an Android mobile device via WiFi.
 */
final class WifiScanner implements CameraScanner {
    private static final String TAG = WifiScanner.class.getSimpleName();

    /**
     * Used both to reach system services and to register and unregister the receiver, so the same
     * context must serve both calls.
     */
    protected final Context mContext;

    /**
     * Non-null exactly while the receiver is registered; the null checks let register and
     * unregister run any number of times without doubling up.
     */
    private BroadcastReceiver mWifiStateListener;
    /**
     * Null means no discovery is running; scan() only creates a worker when this is null, so a
     * second scan() while one runs keeps the first worker and listener.
     */
    private WifiScannerWorkerInterface mDiscoveryWorkerWifi;
    // true if device is used in the hotspot mode
    private boolean isHotspotMode;
    /**
     * Set only together with a new worker and never cleared by stop(), so it keeps pointing at the
     * last listener that started a worker.
     */
    private DiscoveryEventListener mDiscoveryListener;

    /**
     * Only the context given on the first getInstance() call is kept; later calls return this
     * object and ignore their argument.
     */
    private static WifiScanner instance;

    /**
     * Returns a singleton instance of WifiScanner.
     * The singleton instance is created during the first call.
     *
     * @param context context
     */
    public static WifiScanner getInstance(Context context) {
        if (instance == null) {
            instance = new WifiScanner(context);
        }
        return instance;
    }

    private WifiScanner(Context context) {
        mContext = context;
    }

    /**
     * A network id of -1 means the device is not associated with a configured network, so this
     * returns true only for an active station connection and false when connection info is null.
     */
    private boolean isWiFiConnected(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ThermalLog.d(TAG, "isWiFiConnected wifiInfo:" + wifiInfo);
        if (wifiInfo != null) {
            if (wifiInfo.getNetworkId() != -1) {
                // Guarded so the SSID string is only built when logging is on.
                if (ThermalLog.logEnabled()) {
                    ThermalLog.d(TAG, "Connected to WiFi: " + wifiInfo.getSSID());
                }
                return true;
            }
        } else {
            ThermalLog.e(TAG, "isWiFiConnected, getConnectionInfo returned null");

        }
        return false;
    }

    private void networkChangeHappened(String message) {
        ThermalLog.w(TAG, message);
        // Stopping before reporting means the receiver and worker are already gone, so a listener
        // that calls scan() from onDiscoveryError gets a new worker instead of the null-check
        // keeping the old one.
        stop();
        // The listener is stored only when a worker is created in scan(), so it may still be
        // unset here.
        if (mDiscoveryListener != null) {
            mDiscoveryListener.onDiscoveryError(CommunicationInterface.NETWORK, WifiErrorCategory.createErrorCode(WifiErrorCategory.Errc.NETWORK_DISCONNECTED));
        }
    }

    private void registerWifiConnectivityListener() {
        // Guard keeps repeated scan() calls from registering a second receiver.
        if (mWifiStateListener == null) {
            ThermalLog.d(TAG, "registerWifiConnectivityListener()");

            mWifiStateListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String actionType = intent.getAction();
                    ThermalLog.d(TAG, "WifiState action: " + actionType);
                    // Hotspot state change broadcast (hidden WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                    if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(actionType)) {

                        // Hidden WifiManager.EXTRA_WIFI_AP_STATE
                        int wifiState = intent.getIntExtra("wifi_state", -1);

                        // Hotspot is being disabled (10) or enabled (12): stop the discovery
                        if ((wifiState == 12) ||
                            (wifiState == 10)) {
                            // Any other value, including the -1 default when the extra is missing,
                            // leaves discovery running.
                            networkChangeHappened("Wifi hotspot status changes (new state = " + wifiState + ")! Stop current discovery.");
                        }
                    } else if(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(actionType)) {
                        SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        ThermalLog.d(TAG, "Wifi SUPPLICANT_STATE_CHANGED_ACTION: new state = " + supplicantState);

                        // A null extra or any other supplicant state does not match, so only
                        // DISCONNECTED can stop discovery.
                        if (supplicantState == SupplicantState.DISCONNECTED) {
                            // In the hotspot mode a 'DISCONNECTED' supplicant event may arrive
                            // while the hotspot is still active, so it is ignored there
                            if (isHotspotMode) {
                                ThermalLog.d(TAG, "Ignore SUPPLICANT_STATE_CHANGED_ACTION 'DISCONNECTED' in hotspot mode");
                            } else {
                                networkChangeHappened("Wifi status changes (new state = " + supplicantState + ")! Stop current discovery.");
                            }
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();

            // Both actions share one filter so a single receiver handles station and hotspot
            // changes.
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            mContext.registerReceiver(mWifiStateListener, filter);
        }
    }


    @SuppressWarnings("deprecation")
    private void setWifiAsPreferredNetwork() {
        ThermalLog.d(TAG, ">> setWifiAsPreferredNetwork()");

        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        Network [] networks = connectivityManager.getAllNetworks();

        ThermalLog.d(TAG, "Currently available networks:");

        // firstFound marks a connected Wi-Fi network, secondFound any mobile network whether
        // connected or not; with several connected Wi-Fi networks the last one seen is kept.
        boolean firstFound = false;
        boolean secondFound = false;

        Network wifiNetwork = null;
        NetworkInfo wifiNetworkInfo = null;

        for (Network network: networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

            ThermalLog.d(TAG, "Available network:" + networkInfo.toString());
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnected()) {
                    wifiNetwork = network;
                    wifiNetworkInfo = networkInfo;
                    firstFound = true;
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                secondFound = true;
            }
        }

        // Binding happens only when both kinds exist, e.g. Wi-Fi connected plus mobile present
        // binds the process to Wi-Fi so traffic to the camera is not routed over mobile data;
        // Wi-Fi alone binds nothing. Nothing in stop() undoes the binding.
        if (firstFound && secondFound) {
            ThermalLog.d(TAG, "Switching network to: " + wifiNetworkInfo);
            connectivityManager.bindProcessToNetwork(wifiNetwork);
        }

        ThermalLog.d(TAG, "<< setWifiAsPreferredNetwork()");
    }

    private void unregisterWifiConnectivityListener()
    {
        if (mWifiStateListener != null) {
            ThermalLog.d(TAG, "unregisterWifiConnectivityListener()");
            mContext.unregisterReceiver(mWifiStateListener);
        }
        // Cleared unconditionally so the next register call creates and registers a new receiver.
        mWifiStateListener = null;
    }

    @Override
    public void close() throws Exception {
        // Closing only stops discovery; the singleton remains and scan() can be called again.
        stop();
    }

    @Override
    public void poll() {
        // Does nothing when no discovery is running.
        if (mDiscoveryWorkerWifi != null) {
            mDiscoveryWorkerWifi.poll();
        }
    }

    @Override
    public void scan(DiscoveryEventListener discoveryEventListener) {
        ThermalLog.d(TAG, ">> scan()");

        PermissionHandler.checkWifiPermissions(mContext);
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NsdManager nsdManager = (NsdManager) mContext.getApplicationContext().getSystemService(Context.NSD_SERVICE);

        // The receiver is registered before the mode check, and stays registered until stop() even
        // when scan() ends with NO_NETWORK_CONNECTION_AVAILABLE.
        registerWifiConnectivityListener();

        // Recomputed on every scan so the receiver's handling of DISCONNECTED matches the current
        // mode.
        isHotspotMode = WifiHotspotHelper.isHotspotRunning(wifiManager);

        ThermalLog.d(TAG, "scan mode: " + (isHotspotMode ? "hotspot" : "bonjour"));
        // In hotspot mode no station connection is checked and no network is bound before starting
        // the same NSD worker.
        if (isHotspotMode) {
            if (mDiscoveryWorkerWifi == null) {
                mDiscoveryListener = discoveryEventListener;
                mDiscoveryWorkerWifi = new WifiScannerNsd(discoveryEventListener, nsdManager, wifiManager);
                mDiscoveryWorkerWifi.discoverDevices();
            }
        } else {
            if (isWiFiConnected(wifiManager)) {
                // Binding runs before the worker starts so its discovery traffic already uses
                // Wi-Fi.
                setWifiAsPreferredNetwork();
                if (mDiscoveryWorkerWifi == null) {
                    mDiscoveryListener = discoveryEventListener;
                    mDiscoveryWorkerWifi = new WifiScannerNsd(discoveryEventListener, nsdManager, wifiManager);
                    mDiscoveryWorkerWifi.discoverDevices();
                }
            } else {
                ThermalLog.d(TAG, "Error: NO_NETWORK_CONNECTION_AVAILABLE");
                // Reported straight to the caller's listener without storing it, so
                // mDiscoveryListener keeps its earlier value.
                discoveryEventListener.onDiscoveryError(CommunicationInterface.NETWORK, WifiErrorCategory.createErrorCode(WifiErrorCategory.Errc.NO_NETWORK_CONNECTION_AVAILABLE));
            }
        }

        ThermalLog.d(TAG, "<< scan()");
    }

    @Override
    public void stop() {
        ThermalLog.d(TAG, ">> stop()");

        // Both steps are null-guarded, so calling stop() when nothing runs only logs.
        unregisterWifiConnectivityListener();

        if (mDiscoveryWorkerWifi != null) {
            mDiscoveryWorkerWifi.stopDiscovery();
            // Clearing the field lets the next scan() create a new worker.
            mDiscoveryWorkerWifi = null;
        }

        ThermalLog.d(TAG, "<< stop()");
    }
}
