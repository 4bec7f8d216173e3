/*
 * Declares a single callback that receives one frame as a byte array.
 */
package com.selvovel.glass3.core.lcd;

public interface IFrameCallback {
    void onFrame(byte[] rgba);
}
