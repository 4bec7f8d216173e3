// Stand-in for NetworkEvents' com.github.pwittchen.networkevents.library.NetworkEvents (no registry serves
// that library; the repo holds the rest of it): once registered, it posts a ConnectivityChanged event to the
// Otto bus whenever the connection type changes, and on Wi-Fi checks the Internet through Ping.
package com.github.pwittchen.networkevents.library;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.github.pwittchen.networkevents.library.receiver.BaseBroadcastReceiver;
import com.squareup.otto.Bus;

public final class NetworkEvents {

    private final Context context;
    private final Bus bus;

    public NetworkEvents(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(NetworkEventsConfig.INTENT);
        ContextCompat.registerReceiver(context, new Receiver(bus), filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static final class Receiver extends BaseBroadcastReceiver {

        Receiver(Bus bus) {
            super(bus);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityStatus status;
            if (NetworkEventsConfig.INTENT.equals(intent.getAction())) {
                status = intent.getBooleanExtra(NetworkEventsConfig.INTENT_EXTRA, false)
                        ? ConnectivityStatus.WIFI_CONNECTED_HAS_INTERNET : ConnectivityStatus.WIFI_CONNECTED_HAS_NO_INTERNET;
            } else {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) {
                    status = ConnectivityStatus.OFFLINE;
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    status = ConnectivityStatus.WIFI_CONNECTED;
                } else {
                    status = ConnectivityStatus.MOBILE_CONNECTED;
                }
            }
            if (statusNotChanged(status)) {
                return;
            }
            postConnectivityChanged(status);
            if (status == ConnectivityStatus.WIFI_CONNECTED) {
                new Ping(context).execute();
            }
        }
    }
}
