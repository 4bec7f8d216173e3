/*
 * Receives a command result and a serial string; Boot's blocking wrappers queue the string.
 */
package com.selvovel.glass3.library.boot;

/**
 * 底层读取和设置sn码的回调
 */
public interface IBootSnCallback {
    void onSnCallback(int commandresult, String sn);
}
