/*
 * Checks internet reachability off the main thread by pinging the configured host, then broadcasts
 * the boolean result under the configured action and extra.
 */
package com.github.pwittchen.networkevents.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

// TODO: add javadoc
public final class Ping extends AsyncTask<Void, Void, Boolean> {

  private Context context;

  public Ping(Context context) {
    this.context = context;
  }

  @Override protected Boolean doInBackground(Void... params) {
    return NetworkHelper.ping(NetworkEventsConfig.HOST);
  }

  @Override protected void onPostExecute(Boolean isConnectedToInternet) {
    super.onPostExecute(isConnectedToInternet);
    Intent intent = new Intent(NetworkEventsConfig.INTENT);
    intent.putExtra(NetworkEventsConfig.INTENT_EXTRA, isConnectedToInternet);
    // Runs on the UI thread after doInBackground returns, so receivers registered for
    // NetworkEventsConfig.INTENT get the flag there.
    context.sendBroadcast(intent);
  }
}
