/*
 * Android implementation of StoreManager that keeps custom device names in SharedPreferences
 * through SharedPreferencesManager, exposed as a lazily created, process-wide singleton. init must
 * run before getInstance, and MeterlinkManager's constructor calls it.
 */
package com.zentetor.thermalsdk.androidsdk.meterlink;

import android.content.Context;

import com.zentetor.thermalsdk.meterlink.StoreManager;

final class StoreManagerAndroid implements StoreManager {

    private static StoreManagerAndroid mInstance;

    private Context context;

    private StoreManagerAndroid(Context context) {
        this.context = context;
    }

    public static StoreManagerAndroid getInstance() {
        if (mInstance == null) {
            // Throws here rather than creating an instance, because no Context is available in
            // this method.
            throw new NullPointerException("StoreManagerAndroid needs to be initialized first! Use StoreManagerAndroid#init(Context) method.");
        }
        return mInstance;
    }

    public static void init(Context context) {
        // Only the first call creates the instance; later calls keep the first Context and ignore
        // their own.
        if (mInstance == null) {
            mInstance = new StoreManagerAndroid(context);
        }
    }

    @Override
    public void storeCustomDeviceName(String macOrSerialNumberIdentifier, String customDeviceName) {
        SharedPreferencesManager.storeCustomDeviceName(context, macOrSerialNumberIdentifier, customDeviceName);
    }

    @Override
    public String getCustomDeviceName(String macOrSerialNumberIdentifier) {
        return SharedPreferencesManager.getCustomDeviceName(context, macOrSerialNumberIdentifier);
    }
}
