// Stand-in for org.webrtc.NativeLibrary of the app's WebRTC build (native media engine, not served): loads the
// engine's native library through a loader and tells whether that worked. No registry serves the library, so on
// this build the load fails and isLoaded() stays false.
package org.webrtc;

public class NativeLibrary {
    private static boolean loaded;

    public static class DefaultLoader implements NativeLibraryLoader {
        @Override
        public boolean load(String name) {
            try {
                System.loadLibrary(name);
                return true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
    }

    public static synchronized void initialize(NativeLibraryLoader loader) {
        if (!loaded) {
            loaded = loader.load("jingle_peerconnection_so");
        }
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }
}
