/*
 * Immutable event carrying one connectivity status; creating it logs the status under the shared
 * tag, and BaseBroadcastReceiver posts it on the bus.
 */
package com.github.pwittchen.networkevents.library.event;

import android.util.Log;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;
import com.github.pwittchen.networkevents.library.NetworkEventsConfig;

// TODO: add javadoc
@SuppressWarnings("WeakerAccess")
public final class ConnectivityChanged {

  private final ConnectivityStatus connectivityStatus;

  public ConnectivityChanged(ConnectivityStatus connectivityStatus) {
    this.connectivityStatus = connectivityStatus;
    // Calls toString on the status directly, so a null status throws here before the event can be
    // posted.
    String connectivityStatusString = String.format("ConnectivityChanged: %s", connectivityStatus.toString());
    Log.d(NetworkEventsConfig.TAG, connectivityStatusString);
  }

  public ConnectivityStatus getConnectivityStatus() {
    return connectivityStatus;
  }
}
