/*
 * Declares a completion callback: onSuccess, or onFail with a code and message.
 */
package com.selvovel.glass3.library.boot;

public interface BootCallback {
    void onSuccess();

    void onFail(int code,String err);
}
