/*
 * Base receiver that publishes connectivity changes on an Otto bus. statusNotChanged compares a
 * status with the static NetworkState.status. postConnectivityChanged records the status there
 * before posting a ConnectivityChanged event, and its two-argument form then runs a callback.
 */
package com.github.pwittchen.networkevents.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;
import com.github.pwittchen.networkevents.library.NetworkState;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.squareup.otto.Bus;

// TODO: add javadoc
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
  protected Bus bus;

  public BaseBroadcastReceiver(Bus bus) {
    this.bus = bus;
  }

  /**
   * Does nothing here, so a subclass must override it to react to any broadcast.
   */
  @Override
  public void onReceive(Context context, Intent intent) {

  }

  protected void postConnectivityChanged(ConnectivityStatus connectivityStatus) {
    // The status is stored before posting, so subscribers that read NetworkState.status during the
    // event see the new value.
    NetworkState.status = connectivityStatus;
    bus.post(new ConnectivityChanged(connectivityStatus));
  }

  protected boolean statusNotChanged(ConnectivityStatus connectivityStatus) {
    return NetworkState.status == connectivityStatus;
  }

  protected void postConnectivityChanged(ConnectivityStatus wifiConnectivity,
                                         Runnable onStatusChangedListener) {
    NetworkState.status = wifiConnectivity;
    bus.post(new ConnectivityChanged(wifiConnectivity));
    onStatusChangedListener.run();
  }
}
