// Stand-in for org.webrtc.MediaConstraints of the app's WebRTC build (native media engine, not served): the
// constraints passed through to the engine; the app sets none.
package org.webrtc;

public class MediaConstraints {
}
