/*
 * Receives frames from CommandProxy's dispatcher, whose byte 0 holds the type.
 */
package com.selvovel.glass3.library.proxy;

public interface IOnResultCallback {

    void onFrameAvailable(byte[] data);
}
