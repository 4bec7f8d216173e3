/*
 * Detects whether this Android device is running a Wi-Fi hotspot and finds the IPv4 address it
 * serves on. getHotspotAddress walks the network interfaces looking for a few known hotspot
 * interface names. isHotspotRunning asks WifiManager through reflection and, on any failure, falls
 * back to isHotspotRunningNameMatching, which scans active interfaces for the default hotspot
 * address. ApWifiState holds the intent action, extra names and state values for hotspot state
 * broadcasts. All methods are static and keep no state.
 */
package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.net.wifi.WifiManager;

import com.zentetor.thermalsdk.log.ThermalLog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

final class WifiHotspotHelper {
    private static final String TAG = "WifiHotspotHelper";

    // network interface names used for the hotspot
    private static final String HOTSPOT_NETWORK_INTERFACE_NAME_DEFAULT = "wl0.1";
    private static final String HOTSPOT_NETWORK_INTERFACE_NAME_ALT = "wlan0";
    private static final String HOTSPOT_NETWORK_INTERFACE_NAME_ALT_2 = "swlan0";

    // Default hotspot address for android devices
    private static final String ANDROID_DEVICE_HOTSPOT_IP = "192.168.1.1";


    /**
     * Returns the IPv4 address of the first hotspot network interface, null otherwise
     * <p>
     * Lists the available interfaces, searches for Android hotspot naming convention.
     *
     * @return android address or null if not found
     */
    public static InetAddress getHotspotAddress() {
        try {
            // getNetworkInterfaces can return null when the system reports no interfaces, which
            // the loop condition below guards against.
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();

            // Use the name of the hotspot IP interface to get the IP address
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                String ifaceName = iface.getName();

                // Only exact name matches count, and the order in which interfaces are returned
                // decides which match wins, not the order of these names.
                if (ifaceName.equals(HOTSPOT_NETWORK_INTERFACE_NAME_DEFAULT) ||
                        ifaceName.equals(HOTSPOT_NETWORK_INTERFACE_NAME_ALT) ||
                        ifaceName.equals(HOTSPOT_NETWORK_INTERFACE_NAME_ALT_2)) {
                    // Enumerate for IPv4 address
                    Enumeration<InetAddress> iaddresses = iface.getInetAddresses();

                    while (iaddresses.hasMoreElements()) {
                        InetAddress iaddress = iaddresses.nextElement();
                        boolean validIP = iaddress.getHostAddress().indexOf(':') == -1;
                        ThermalLog.d(TAG, "Possible hotspot address: " + iaddress + ", loopback: " + iaddress.isLoopbackAddress() + ", validIP: " + validIP);

                        // Ignore loopback addresses
                        if (validIP && !iaddress.isLoopbackAddress()) {
                            // Returns the first qualifying address of the first matching
                            // interface, so later interfaces are never checked.
                            return iaddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to enumerate interfaces is logged and treated as having no hotspot
            // address, so the caller gets null.
            ThermalLog.w(TAG, "Cannot get hotspot address: " + e.getMessage());
        }

        return null;
    }

    // Use WifiManager to get hotspot status
    public static boolean isHotspotRunning(WifiManager wifiManager) {
        try {
            // The method is looked up by name through reflection. Any exception from the lookup,
            // the invocation or unboxing the result is caught below and sends the check to the
            // fallback.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            ThermalLog.w(TAG, "isWifiApEnabled failed, using fallback method");
            return isHotspotRunningNameMatching();
        }
    }

    // Check the hotspot status by matching the IP address of interface
    public static boolean isHotspotRunningNameMatching() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();

                    // Skips loopback, down, virtual and point-to-point interfaces, so only active,
                    // physical-style interfaces are searched.
                    if (!networkInterface.isLoopback() &&
                            networkInterface.isUp() &&
                            !networkInterface.isVirtual() &&
                            !networkInterface.isPointToPoint()) {
                        // Get all addresses
                        List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();

                        // Check for the default hotspot address
                        for (InterfaceAddress address : addresses) {
                            // Compares against the address's text form, which also carries the
                            // prefix length and broadcast address, by substring rather than by
                            // equality.
                            if (address.getAddress() != null &&
                                    address.toString().contains(ANDROID_DEVICE_HOTSPOT_IP)) {
                                ThermalLog.d(TAG, "Found hotspot network: " + networkInterface.getDisplayName() +
                                        ", supports multicast: " + networkInterface.supportsMulticast());
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            ThermalLog.w(TAG, "Error finding hotspot: " + e.getMessage());
        }

        // Returns false both when no interface carries the address and when enumeration failed.
        return false;
    }

    /**
     * Names and values that mirror the hotspot state broadcast, for code that registers for or
     * reads that intent. The state values are compared as plain ints.
     */
    static class ApWifiState {
        public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
        public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
        public static final String EXTRA_PREVIOUS_WIFI_AP_STATE = "previous_wifi_state";
        public static final int WIFI_AP_STATE_DISABLING = 10;
        public static final int WIFI_AP_STATE_DISABLED = 11;
        public static final int WIFI_AP_STATE_ENABLING = 12;
        public static final int WIFI_AP_STATE_ENABLED = 13;
        public static final int WIFI_AP_STATE_FAILED = 14;
    }

}
