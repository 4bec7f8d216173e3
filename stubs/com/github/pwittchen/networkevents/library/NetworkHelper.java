// Stand-in for NetworkEvents' com.github.pwittchen.networkevents.library.NetworkHelper (no registry serves
// that library; the repo holds the rest of it): the Wi-Fi scan and the Internet check its classes call.
package com.github.pwittchen.networkevents.library;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkHelper {

    private NetworkHelper() {
    }

    public static void startWifiScan(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifi.startScan();
        }
    }

    /** True when the host answers an HTTP request within a few seconds. */
    public static boolean ping(String host) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(host).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
