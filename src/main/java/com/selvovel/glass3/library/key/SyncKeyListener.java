/*
 * Callback type that Key.setSyncKeyListener hands to native code along with its handle.
 */
package com.selvovel.glass3.library.key;

public interface SyncKeyListener {

    void onKeyChanged(KeyInfo keyInfo);

}
