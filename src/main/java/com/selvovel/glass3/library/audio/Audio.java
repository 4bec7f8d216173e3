/*
 * Owns one native audio handle, created in the constructor. destroy frees the handle once and
 * zeroes it, after which setAudioProfile returns -1. Both methods synchronize on the instance, so
 * a profile change and destroy do not interleave.
 */
package com.selvovel.glass3.library.audio;

public class Audio {

    private long nativeHandle = 0;

    public Audio() {
        nativeHandle = nativeCreate();
    }

    public synchronized void destroy() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);

            nativeHandle = 0;
        }
    }

    public synchronized int setAudioProfile(@AudioProfileMode int mode) {
        if (nativeHandle != 0) {
            return nativeSetAudioProfile(nativeHandle, mode);
        }
        return -1;
    }

    private native static long nativeCreate();

    private native static void nativeDestroy(long handle);

    private native static int nativeSetAudioProfile(long handle, int mode);

    static {
        System.loadLibrary("selvovel_audio");
    }
}
