// Stand-in for org.webrtc.PeerConnection of the app's WebRTC build (a native media engine that no registry serves):
// a connection the engine made (its handle and its observer's), with the nested types the app's
// PeerConnectionFactory names. The data channel of a call runs through PeerConnectionFactory's own native methods.
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public interface Observer {
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum IceConnectionState {
        CONNECTED,
        FAILED
    }

    /** Why the server denied a stream update. */
    public enum DenySignalingType {
    }

    final long nativePeerConnection;
    final long nativeObserver;

    public PeerConnection(long nativePeerConnection, long nativeObserver) {
        this.nativePeerConnection = nativePeerConnection;
        this.nativeObserver = nativeObserver;
    }
}
