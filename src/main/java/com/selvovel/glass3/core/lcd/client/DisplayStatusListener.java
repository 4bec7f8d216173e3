/*
 * Callbacks reporting lifecycle stages and errors of a display, each identified by its display id.
 */
package com.selvovel.glass3.core.lcd.client;

public interface DisplayStatusListener {

  void onStarted(int displayId);

  void onStopped(int displayId);

    void onPrepare(int displayId);

    void onError(int displayId, int error);

 }
