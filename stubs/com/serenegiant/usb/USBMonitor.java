// Stand-in for the UVCCamera library's com.serenegiant.usb.USBMonitor (no registry serves that USB camera
// library): the code only names its control block, the open connection to a USB device.
package com.serenegiant.usb;

public final class USBMonitor {

    private USBMonitor() {
    }

    public static final class UsbControlBlock {

        private UsbControlBlock() {
        }
    }
}
