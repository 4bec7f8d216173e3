// Stand-in for org.webrtc.Size of the app's WebRTC build (native media engine, not served): a width and height.
package org.webrtc;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
