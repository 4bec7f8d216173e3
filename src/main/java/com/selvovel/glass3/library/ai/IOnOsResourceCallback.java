/*
 * Receives the resource string the native engine reports for getOsResource.
 */
package com.selvovel.glass3.library.ai;

public interface IOnOsResourceCallback {
    void onOsResourceAvailable(String resource);
}
