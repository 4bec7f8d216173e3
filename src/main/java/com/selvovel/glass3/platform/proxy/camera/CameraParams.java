/*
 * Mutable camera settings holder; the constructor leaves height at 0 and enabled false until
 * assigned.
 */
package com.selvovel.glass3.platform.proxy.camera;

class CameraParams {
    public int width;
    public int height;
    public int channel;
    public int format;
    public boolean enabled;

    public CameraParams(int width, int channel, int format) {
        this.width = width;
        this.channel = channel;
        this.format = format;
    }
}
