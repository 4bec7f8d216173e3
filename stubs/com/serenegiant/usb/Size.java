// Stand-in for the UVCCamera library's com.serenegiant.usb.Size (no registry serves that USB camera
// library): a frame size a camera offers.
package com.serenegiant.usb;

public class Size {

    public final int type;
    public final int frameType;
    public final int index;
    public final int width;
    public final int height;

    public Size(int type, int frameType, int index, int width, int height) {
        this.type = type;
        this.frameType = frameType;
        this.index = index;
        this.width = width;
        this.height = height;
    }
}
