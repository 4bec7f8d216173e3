/*
 * Reports whether the active network is connected, optionally showing a short toast when it is
 * not.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.pelnerio.facepro.R;

public abstract class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        // Always notifies, so use checkNetworkAvailable with false where no toast is wanted.
        return checkNetworkAvailable(context, true);
    }

    public static boolean checkNetworkAvailable(Context context, boolean notify) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline; the toast needs a thread
        // with a Looper, normally the UI thread.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        boolean active = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        if (!active && notify) {
            Toast.makeText(context, context.getString(R.string.string_no_network_access),
                    Toast.LENGTH_SHORT).show();
        }
        return active;
    }
}
