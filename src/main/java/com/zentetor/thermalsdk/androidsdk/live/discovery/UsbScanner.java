package com.zentetor.thermalsdk.androidsdk.live.discovery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zentetor.thermalsdk.live.CameraType;
import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;
import com.zentetor.thermalsdk.live.discovery.CameraScanner;
import com.zentetor.thermalsdk.live.discovery.DiscoveryEventListener;
import com.zentetor.thermalsdk.log.ThermalLog;
import com.zentetor.thermalsdk.utils.Pair;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class enumerates all connected FLIR USB devices.
 * In practice it will only ever report a single FLIR ONE camera being attached.
 * Only discovers FLIR ONE cameras.
 * <p>
 * {@see CameraScanner}
 */
final class UsbScanner implements CameraScanner {

    private static final String TAG = "UsbScanner";

    /**
     * Minimum gap between two effective poll() calls; calls arriving sooner return without doing
     * anything.
     */
    private final int EXPECTED_POLL_TIME_MS = 1000;

    /**
     * Set the value to invalid -1 file descriptor to mark it not initialized.
     */
    static final int UNINITIALIZED_FILE_DESCRIPTOR = -1;

    public static final int FLIR_USB_VENDOR_ID = 0x09cb;
    public static final int FLIR_USB_PRODUCT_ID = 0x1996;

    // The context of the UI requesting the discovery
    private final Context uiContext;
    private volatile boolean discoveryActive;
    private DiscoveryEventListener mDiscoveryListener;
    private UsbManager mUsbManager;
    private Identity mIdentity;
    /**
     * Zero makes the first poll() run immediately, since the current time is always past it.
     */
    private long nextPollTime = 0;

    /**
     * Creates an instance of the scanner
     *
     * @param context - the associated context for the discovery call (usually an Android Activity)
     */
    public UsbScanner(Context context) {
        uiContext = context;
    }

    /**
     * Error handler in case we couldn't do the scan
     *
     * @param errc         - the error
     * @param errorMessage - more and detailed error message
     */
    private void callbackError(final UsbScannerErrorCategory.Errc errc, String errorMessage) {

        // Logs even when no listener is set, so errors raised before scan() stores a listener are
        // only logged.
        if (errorMessage != null)
            ThermalLog.e(TAG, errorMessage);
        // scan() stores the listener only after the USB host check, so the unsupported-host error
        // from the first scan is only logged.
        if (mDiscoveryListener != null)
            mDiscoveryListener.onDiscoveryError(CommunicationInterface.USB,
                    UsbScannerErrorCategory.createErrorCode(errc));
    }

    /**
     * Finds the first connected FLIR device
     * Uses the android UsbManager to obtain a hash map of the present devices
     *
     * @return the device name and the FLIR device, or null if none was found
     */
    private Pair<String, UsbDevice> findFlirDevice() {
        ThermalLog.d(TAG, "findFlirDevice()");

        UsbManager usbManager = getUsbManager();
        HashMap<String, UsbDevice> list = usbManager.getDeviceList();
        ThermalLog.d(TAG, "Found " + list.size() + " USB devices.");

        // Returns early so an empty device map needs no iteration; the caller treats null as no
        // camera attached.
        if (list.isEmpty()) {
            return null;
        }

        Set<Entry<String, UsbDevice>> entryiter = list.entrySet();

        //iterate the list and find FLIR devices
        for (Entry<String, UsbDevice> entry : entryiter) {
            UsbDevice device = entry.getValue();

            if (device == null) {
                ThermalLog.d(TAG, "Found NULL device: " + entry.getKey());
                continue;
            }

            // Check if its a FLIR ONE camera
            if (isFlirDevice(device.getVendorId(), device.getProductId())) {
                ThermalLog.d(TAG, "Found FLIR device: " + entry.getKey());
                logUsbDeviceInfo(device);

                // Returns the first matching entry; HashMap order is unspecified, so with several
                // FLIR devices the chosen one can vary.
                return new Pair<>(entry.getKey(), device);
            } else {
                ThermalLog.d(TAG, "Found UNSUPPORTED device: " + entry.getKey());
                logUsbDeviceInfo(device);
            }
        }

        return null;

    }

    /**
     * Get the AndroidUsbManager system service
     *
     * @return the AndroidUsbManager
     */
    private UsbManager getUsbManager() {
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) uiContext.getSystemService(Context.USB_SERVICE);
        }

        return mUsbManager;
    }

    /**
     * Logs the information of the USB device
     *
     * @param device - available for INFO by this object
     */
    @SuppressLint("DefaultLocale")
    private void logUsbDeviceInfo(UsbDevice device) {
        String msg = "logUsbDeviceInfo(): " + device.getDeviceName() + " "
                + String.format(
                "ManufacturerName=%1$s, VendorId=%2$d, DeviceId=%3$d, ProductId=%4$d " +
                        "UsbConfiguration=%5$s",
                device.getManufacturerName(),
                device.getVendorId(),
                device.getDeviceId(),
                device.getProductId(),
                (device.getConfigurationCount() > 0 ? String.valueOf(device.getConfiguration(0).getName()) : ""))
                + " " + device.getVersion();
        ThermalLog.d(TAG, msg);
    }

    public static boolean supportsUsbHost(Context uiContext) {
        return uiContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    @Override
    public void close() throws Exception {
        stop();
    }

    /**
     * Called from poll() only when no identity is held, so the replacement branch applies only to
     * other callers; mDiscoveryListener must already be set by scan().
     */
    synchronized void createDevice(UsbDevice device) {
        ThermalLog.d(TAG, "createDevice(): " + "VendorID=" + device.getVendorId() + ", ProductID=" + device.getProductId());
        // Identity comparison relies on the product name, so two cameras with the same product
        // name look like the same device.
        final Identity candidate = new Identity(CommunicationInterface.USB, CameraType.FLIR_ONE, String.valueOf(device.getProductName()), null);
        if (mIdentity == null) {
            mIdentity = candidate;
            ThermalLog.d(TAG, "New device! onCameraFound(): " + mIdentity.toString());
            mDiscoveryListener.onCameraFound(mIdentity);
        } else if (!candidate.equals(mIdentity)) {
            mIdentity = candidate;
            ThermalLog.d(TAG, "Replacing previously found device! onCameraFound(): " + mIdentity.toString());
            mDiscoveryListener.onCameraFound(mIdentity);
        } else {
            ThermalLog.d(TAG, "Ignore device! The same device was already found: " + mIdentity.toString());
        }
    }

    @Override
    public void poll() {
        long now = System.currentTimeMillis();
        // Negative while still inside the throttle window; a backwards system clock change can
        // hold polling off until the clock passes nextPollTime again.
        long diffMs = now - nextPollTime;

        // throttle polling to at most once per EXPECTED_POLL_TIME_MS
        if (diffMs < 0) {
            return;
        }

        // schedule next poll
        nextPollTime = now + EXPECTED_POLL_TIME_MS;

        ThermalLog.d(TAG, ">> poll(): " + "discoveryActive=" + discoveryActive);

        if (discoveryActive) {
            try {
                // getUsbManager caches only non-null results, so a failed lookup is retried on the
                // next scan.
                if (getUsbManager() == null) {
                    callbackError(UsbScannerErrorCategory.Errc.CANT_INIT_SYSTEM_USB_SERVICE, "Can't get Android USB service");
                    // Discovery ends on this error; scan() must be called again to restart it.
                    stop();
                    return;
                }

                Pair<String, UsbDevice> foundDevice = findFlirDevice();

                if (foundDevice != null) {
                    ThermalLog.d(TAG, "poll(): found camera: " + foundDevice.first);
                    if (mIdentity == null) {
                        createDevice(foundDevice.second);
                    } else {
                        // While an identity is held, a different FLIR device plugged in is not
                        // reported until the current one is lost.
                        ThermalLog.d(TAG, "poll(): ignore, because we already have found an Identity: " + mIdentity);
                    }
                } else {
                    // Camera loss is reported once, when the device list stops containing a FLIR
                    // device; clearing the identity lets the next find report it as new.
                    if (mIdentity != null) {
                        ThermalLog.d(TAG, "poll(): camera lost: " + mIdentity);
                        mDiscoveryListener.onCameraLost(mIdentity);
                        mIdentity = null;
                    }
                }

                ThermalLog.d(TAG, "<< poll");
            } catch (Exception ex) {
                // Exceptions are only logged so one failed poll does not stop later ones; the
                // listener is not told.
                ThermalLog.e(TAG, "Exception when calling poll(): " + ex);
            }
        }

    }

    @Override
    public void scan(DiscoveryEventListener discoveryEventListener) {
        ThermalLog.d(TAG, ">> scan");

        // invalidate current identity
        mIdentity = null;

        if (!supportsUsbHost(uiContext)) {
            callbackError(UsbScannerErrorCategory.Errc.USB_HOST_UNSUPPORTED, "scan(): USB host feature not supported on this device!");
            return;
        }

        // Set before the listener is stored; a poll on another thread in between would see an
        // active scan with the old listener.
        discoveryActive = true;

        this.mDiscoveryListener = discoveryEventListener;

        ThermalLog.d(TAG, "<< scan");
    }

    @Override
    public void stop() {
        ThermalLog.d(TAG, ">> stop");

        // Keeps mIdentity, so a later scan() clears it and a device still attached is reported as
        // found again.
        discoveryActive = false;
        ThermalLog.d(TAG, "<< stop");
    }

    static boolean isFlirDevice(int venderId, int productId) {
        // Only this exact vendor and product pair counts, so other FLIR products are reported as
        // unsupported.
        return venderId == FLIR_USB_VENDOR_ID && productId == FLIR_USB_PRODUCT_ID;
    }

}
