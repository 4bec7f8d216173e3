/*
 * Receives an upgrade status code from the native bootUpgrade call.
 */
package com.selvovel.glass3.library.boot;

/**
 * 底层boot升级状态的回调
 */
public interface IBootUpgradeCallback {
    void onBootUpgradeStatus(int result);
}
