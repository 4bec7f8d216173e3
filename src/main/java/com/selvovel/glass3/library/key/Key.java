/*
 * Wraps a native key object. The constructor creates its handle, and setSyncKeyListener passes a
 * listener to native code only while the handle is nonzero. destroy frees the handle once and then
 * zeroes it.
 */
package com.selvovel.glass3.library.key;

public class Key {

    private long handle;

    public Key(){
        handle = nativeCreate();
    }

    public synchronized void destroy() {
        if( (0 != handle) ) {
            nativeDestroy(handle);
            handle = 0;
        }

    }

    public synchronized void setSyncKeyListener(SyncKeyListener listener) {
        if(0 == handle) {
            return;
        }
        nativeSyncKeyInfo(handle, listener);
    }

    private static final native long nativeCreate();
    private static final native void nativeDestroy(long handle);
    private static final native void nativeSyncKeyInfo(long handle, SyncKeyListener listener);

    static
    {
        System.loadLibrary("key");
    }
}
