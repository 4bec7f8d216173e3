package com.github.pwittchen.networkevents.library;

// TODO: add javadoc
public class NetworkState {
  // TODO: rename
  public static ConnectivityStatus status = ConnectivityStatus.UNKNOWN;
}
