// Stand-in for org.webrtc.NativeLibraryLoader of the app's WebRTC build (native media engine, not served).
package org.webrtc;

public interface NativeLibraryLoader {
    boolean load(String name);
}
