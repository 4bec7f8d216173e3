package org.norlevan.ngn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind of network the device is on.
 */
public final class ConnectionUtils {
    public enum ConnectionType {
        None, Wifi, Wimax, Ethernet, Mobile2G, Mobile3G, Mobile4G, Mobile5G
    }

    private ConnectionUtils() {
    }

    /**
     * The ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE, ...) with, for
     * mobile networks, the TelephonyManager subtype in the upper 16 bits; -1 when offline.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? (info.getSubtype() << 16) | info.getType() : info.getType();
    }

    public static ConnectionType toConnectionType(int networkType) {
        if (networkType < 0) {
            return ConnectionType.None;
        }
        switch (networkType & 0xffff) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.Wifi;
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionType.Wimax;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.Ethernet;
            case ConnectivityManager.TYPE_MOBILE:
                switch (networkType >>> 16) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return ConnectionType.Mobile5G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return ConnectionType.Mobile4G;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return ConnectionType.Mobile2G;
                    default:
                        return ConnectionType.Mobile3G;
                }
            default:
                return ConnectionType.None;
        }
    }
}
