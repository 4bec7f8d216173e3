/*
 * Callback that LCD.getLCDInfo passes to native code to report an LCDInfo.
 */
package com.selvovel.glass3.library.lcd;

public interface SyncLCDInfoListener {

    void getLCDInfo(LCDInfo lcdInfo);
}
