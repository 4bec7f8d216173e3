// Stand-in for org.webrtc.ContextUtils of the app's WebRTC build (a native media engine that no registry serves):
// the application context that PeerConnectionFactory.initialize hands over.
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
