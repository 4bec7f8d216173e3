/*
 * Receives a key as raw bytes through one method.
 */
package com.selvovel.glass3.library.boot;

/**
 * 同步AES密钥
 */
public interface ISyncAESKeyCallback {
    void onAESKeyCallback(byte[] key);
}
