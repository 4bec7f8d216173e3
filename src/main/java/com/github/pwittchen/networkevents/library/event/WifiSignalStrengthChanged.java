/*
 * Event whose construction itself starts a Wi-Fi scan through NetworkHelper and logs its name; it
 * carries no data.
 */
package com.github.pwittchen.networkevents.library.event;

import android.content.Context;
import android.util.Log;

import com.github.pwittchen.networkevents.library.NetworkEventsConfig;
import com.github.pwittchen.networkevents.library.NetworkHelper;

// TODO: add javadoc
public final class WifiSignalStrengthChanged {

  public WifiSignalStrengthChanged(Context context) {
    NetworkHelper.startWifiScan(context);
    Log.d(NetworkEventsConfig.TAG, "WifiSignalStrengthChanged");
  }
}
