package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.PeerConnectionFactory;

/**
 * Stand-in for the native library of the app's WebRTC build (the media engine's JNI side, which no registry serves)
 * behind the repo's own PeerConnectionFactory, for every Robolectric run (robolectric.properties). The doubango
 * stand-in's engine gives a call's session id as its peer call's handle: the factory made for that peer call gets it
 * as its native factory and finds its session by it. The other native methods keep Robolectric's plain answers (they
 * do nothing and return 0, false or null): no media runs.
 */
@Implements(PeerConnectionFactory.class)
public class MediaEngineLibrary {
    @Implementation
    protected static long nativeCreateSFPeerConnectionFactory(long peerCallPtr) {
        return peerCallPtr;
    }

    @Implementation
    protected static long nativeGetSessionID(long peerCallPtr) {
        return peerCallPtr;
    }
}
