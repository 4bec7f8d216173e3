/*
 * Shared constants: the broadcast action and extra key that Ping sends, the log tag, and the host
 * Ping checks.
 */
package com.github.pwittchen.networkevents.library;

// TODO: add javadoc
public final class NetworkEventsConfig {

  public static final String INTENT = "networkevents.intent.action.INTERNET_CONNECTION_STATE_CHANGED";

  public static final String INTENT_EXTRA = "networkevents.intent.extra.CONNECTED_TO_INTERNET";

  public static final String TAG = "NetworkEvents";

  public static final String HOST = "http://www.google.com/";
}
