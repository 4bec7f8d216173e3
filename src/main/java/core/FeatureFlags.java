package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.norlevan.ngn.NgnApplication;

/**
 * Features this build offers, and the network state they depend on.
 */
public abstract class FeatureFlags {
    /** The company directory (closed user groups) is synced from the server. */
    public static boolean isCugSupported() {
        return true;
    }

    /** The phone's address book can be imported among the contacts. */
    public static boolean isPhoneContactSyncEnabled() {
        return true;
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
