/*
 * Raw key callback receiving a status and key code as defined in IGlassKeyEvent.
 */
package com.selvovel.glass3.core.key.client;

public interface KeyEventListener {

    void onKeyChanged(int status, int code);
}
