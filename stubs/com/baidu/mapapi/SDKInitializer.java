// Stand-in for the Baidu Map SDK's com.baidu.mapapi.SDKInitializer (no registry serves that SDK; it wraps a native map
// engine): there is no engine to start; it keeps the app's context for the geocoder, and the map stand-in
// takes every coordinate as given.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

    private SDKInitializer() {
    }

    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** The context given to initialize, or null before it. */
    public static Context getContext() {
        return context;
    }

    public static void setCoordType(CoordType type) {
    }
}
