package com.selvovel.glass3.library.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the USB devices that match its filters: reports attach and detach, asks for the user's
 * permission, opens a device and reports it connected with its UsbControlBlock.
 */
public final class USBMonitor {
    /** Set while the first permission request of a connection is in progress. */
    public static boolean sFirstRequestPermission;

    private static final String ACTION_USB_PERMISSION = "com.selvovel.glass3.library.usb.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DeviceFilter> filters = new ArrayList<>();
    private final SparseArray<UsbControlBlock> ctrlBlocks = new SparseArray<>();
    private boolean registered;

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !matches(device)) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    listener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block = removeBlock(device);
                if (block != null) {
                    listener.onDisconnect(device, block);
                    block.close();
                }
                listener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static int getDeviceKey(UsbDevice device) {
        if (device == null) {
            return 0;
        }
        return (device.getDeviceName() + "#" + device.getVendorId() + "#" + device.getProductId()).hashCode();
    }

    public synchronized void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters.clear();
        if (filters != null) {
            this.filters.addAll(filters);
        }
    }

    /** Starts watching; each matching device already attached is reported through onAttach. */
    public synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        for (final UsbDevice device : getDeviceList()) {
            handler.post(() -> listener.onAttach(device));
        }
    }

    public synchronized void unregister() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }

    public synchronized void destroy() {
        unregister();
        for (int i = 0; i < ctrlBlocks.size(); i++) {
            ctrlBlocks.valueAt(i).close();
        }
        ctrlBlocks.clear();
    }

    /** The attached devices that match the filters (all of them without filters). */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> result = new ArrayList<>();
        if (usbManager != null && usbManager.getDeviceList() != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (matches(device)) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    public boolean hasPermission(UsbDevice device) {
        return device != null && usbManager != null && usbManager.hasPermission(device);
    }

    /**
     * Connects the device: at once when permission is held and not forced, otherwise after the
     * user's answer to the system dialog (onConnect or onCancel).
     */
    public void requestPermission(UsbDevice device, boolean force) {
        if (device == null) {
            return;
        }
        if (hasPermission(device) && !force) {
            processConnect(device);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    /** The device's control block, opened on first use; null when it can't be opened. */
    public synchronized UsbControlBlock openDevice(UsbDevice device) {
        int key = getDeviceKey(device);
        UsbControlBlock block = ctrlBlocks.get(key);
        if (block == null) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                return null;
            }
            block = new UsbControlBlock(usbManager, device, connection);
            ctrlBlocks.put(key, block);
        }
        return block;
    }

    public void removeUsbControlBlock(UsbDevice device) {
        UsbControlBlock block = removeBlock(device);
        if (block != null) {
            block.close();
        }
    }

    private synchronized UsbControlBlock removeBlock(UsbDevice device) {
        int key = getDeviceKey(device);
        UsbControlBlock block = ctrlBlocks.get(key);
        ctrlBlocks.remove(key);
        return block;
    }

    private void processConnect(final UsbDevice device) {
        final boolean createNew;
        synchronized (this) {
            createNew = ctrlBlocks.get(getDeviceKey(device)) == null;
        }
        final UsbControlBlock block = openDevice(device);
        if (block == null) {
            listener.onCancel(device);
            return;
        }
        handler.post(() -> listener.onConnect(device, block, createNew));
    }

    private synchronized boolean matches(UsbDevice device) {
        if (filters.isEmpty()) {
            return true;
        }
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An open connection to a device, with the numbers a native driver needs to use it.
     */
    public static final class UsbControlBlock implements Cloneable {
        private final UsbManager usbManager;
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(UsbManager usbManager, UsbDevice device, UsbDeviceConnection connection) {
            this.usbManager = usbManager;
            this.device = device;
            this.connection = connection;
        }

        /** A second connection to the same device, closed independently of this one. */
        @Override
        public UsbControlBlock clone() throws CloneNotSupportedException {
            UsbDeviceConnection copy = usbManager.openDevice(device);
            if (copy == null) {
                throw new CloneNotSupportedException("can't open " + device.getDeviceName());
            }
            return new UsbControlBlock(usbManager, device, copy);
        }

        public synchronized void close() {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }

        public String getDeviceName() {
            return device.getDeviceName();
        }

        public int getVenderId() {
            return device.getVendorId();
        }

        public int getProductId() {
            return device.getProductId();
        }

        public synchronized int getFileDescriptor() {
            return connection != null ? connection.getFileDescriptor() : -1;
        }

        public int getBusNum() {
            return nameNumber(2);
        }

        public int getDevNum() {
            return nameNumber(1);
        }

        /** A number counted from the end of "/dev/bus/usb/BBB/DDD": 1 = device, 2 = bus. */
        private int nameNumber(int fromEnd) {
            String[] parts = device.getDeviceName().split("/");
            try {
                return Integer.parseInt(parts[parts.length - fromEnd]);
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }
}
