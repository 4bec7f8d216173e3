package com.selvovel.glass3.library.usb;

public final class USBUtils {
    private USBUtils() {
    }

    /** The usbfs root of a device, e.g. "/dev/bus/usb" for "/dev/bus/usb/001/002". */
    public static String getUSBFSName(USBMonitor.UsbControlBlock block) {
        String name = block.getDeviceName();
        String[] parts = name != null ? name.split("/") : new String[0];
        if (parts.length <= 2) {
            return null;
        }
        StringBuilder root = new StringBuilder();
        for (int i = 0; i < parts.length - 2; i++) {
            if (!parts[i].isEmpty()) {
                root.append('/').append(parts[i]);
            }
        }
        return root.toString();
    }
}
