package com.zentetor.thermalsdk.androidsdk.live.discovery;

import com.zentetor.thermalsdk.live.CameraType;
import com.zentetor.thermalsdk.live.CommunicationInterface;
import com.zentetor.thermalsdk.live.Identity;
import com.zentetor.thermalsdk.live.IpSettings;
import com.zentetor.thermalsdk.live.discovery.DiscoveryEventListener;
import com.zentetor.thermalsdk.log.ThermalLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * @deprecated
 * Hotspot discovery based on the ARP table and ping sweeps.
 */
@Deprecated
final class WifiScannerHotspot implements WifiScannerWorkerInterface {
    private static final String TAG = WifiScannerHotspot.class.getSimpleName();

    // System file listing IP and MAC address bindings
    private static final String FILE_ARP = "/proc/net/arp";
    // ARP record refresh interval
    private final static int ARP_REFRESH_COUNT = 20;
    private final static int ARP_REFRESH_DURATION = 500;

    private static final String FLIR_MAC_ADDRESS_MASK = "..:..:..:..:..:..";
    // Some IP addresses get binded as MAC '00:00:00:00:00:00'. We don't want to track them
    private static final String FLIR_MAC_ADDRESS_EMPTY = "00:00:00:00:00:00";
    private static final String FLIR_MAC_ADDRESS_FILTER = null;
    // ICMP ping command
    private static final String COMMAND_PING = "ping -c ";
    private static final int PING_PROCESS_MAX_THREADS = 16;
    private static final int PING_PROCESS_SLEEP_TIME = 100;
    private static final int CAMERA_REACHABLE_TIMEOUT = 2000;
    private static final String CAMERA_NAME_PREFIX = "Acme ";

    private final static Map<String /* Host name prefix */, String /* Camera name */> CAMERA_NAME_LOOKUP;

    static {
        CAMERA_NAME_LOOKUP = new HashMap<>();
        CAMERA_NAME_LOOKUP.put("XCAM", "InfraCAM");       //  InfraCAM
        CAMERA_NAME_LOOKUP.put("BACX", "InfraCAM");       //  InfraCAM
        CAMERA_NAME_LOOKUP.put("P640", "P6xx");           //  P6xx models
        CAMERA_NAME_LOOKUP.put("BACP", "P6xx");           //  P6xx models
        CAMERA_NAME_LOOKUP.put("BACE", "T3xx");           //  T3xx models
        CAMERA_NAME_LOOKUP.put("BACT", "T3xx");           //  T3xx models
        CAMERA_NAME_LOOKUP.put("A320", "A320");           //  A320 models
        CAMERA_NAME_LOOKUP.put("AHCO", "A320");           //  A320 models
        CAMERA_NAME_LOOKUP.put("ELCO", "Ixx");            //  Ixx models
        CAMERA_NAME_LOOKUP.put("GCAM", "GF3xx");          //  GF3xx models
        CAMERA_NAME_LOOKUP.put("GICO", "GF3xx");          //  GF3xx models
        CAMERA_NAME_LOOKUP.put("GECO", "GF3xx");          //  GF3xx models
        CAMERA_NAME_LOOKUP.put("A645", "A6xx");           //  A6xx models
        CAMERA_NAME_LOOKUP.put("PACO", "A6xx");           //  A6xx models
        CAMERA_NAME_LOOKUP.put("T6X0", "T6xx");           //  T6xx models
        CAMERA_NAME_LOOKUP.put("PICO", "T6xx");           //  T6xx models
        CAMERA_NAME_LOOKUP.put("ECAM", "Exx");            //  Exx models
        CAMERA_NAME_LOOKUP.put("ERCO", "Exx");            //  Exx models
        CAMERA_NAME_LOOKUP.put("B2CO3", "Exx");           //  Exx models
        CAMERA_NAME_LOOKUP.put("SART", "Skyway Carrier");
        CAMERA_NAME_LOOKUP.put("SRCO", "Skyway Carrier");
        CAMERA_NAME_LOOKUP.put("TCAM", "T4xx");           //  T4xx models
        CAMERA_NAME_LOOKUP.put("SLCO", "T4xx");           //  T4xx models
        CAMERA_NAME_LOOKUP.put("YLCO", "T4xx");           //  T4xx models
        CAMERA_NAME_LOOKUP.put("B2CO", "T4xx");           //  T4xx models
        CAMERA_NAME_LOOKUP.put("FXCO", "Kxx");            //  Kxx models
        CAMERA_NAME_LOOKUP.put("ZCAM", "Ex");             //  Ex models
        CAMERA_NAME_LOOKUP.put("ASCO", "Ex");             //  Ex models
        CAMERA_NAME_LOOKUP.put("PICO3", "T6xxqt");        //  T6xxqt models
        CAMERA_NAME_LOOKUP.put("TACO", "T4xxqt");         //  T4xxqt models
        CAMERA_NAME_LOOKUP.put("B2CO2", "T4xxqt");        //  T4xxqt models
        CAMERA_NAME_LOOKUP.put("NCAM", "AX8");            //  AX8 models
        CAMERA_NAME_LOOKUP.put("NECO", "AX8");            //  AX8 models
        CAMERA_NAME_LOOKUP.put("CCAM", "Cx");             //  Cx models
        CAMERA_NAME_LOOKUP.put("CACO", "Cx");             //  Cx models
        CAMERA_NAME_LOOKUP.put("T1KX", "T10xx");          //  T10xx models
        CAMERA_NAME_LOOKUP.put("ROCO", "T10xx");          //  T10xx models
        CAMERA_NAME_LOOKUP.put("FRCO ", "Kx");            //  Kx models
        CAMERA_NAME_LOOKUP.put("E640", "Exx640");         //  Exx640 models
        CAMERA_NAME_LOOKUP.put("EVCO", "Exx640");         //  Exx640 models
        CAMERA_NAME_LOOKUP.put("T5XX", "Txx640");         //  Txx640 models
    }

    private volatile boolean discoveryActive;
    private final DiscoveryEventListener mDiscoveryCallback;

    private final static CommunicationInterface INTERFACE_TYPE = CommunicationInterface.NETWORK;

    /**
     * List of discovered devices
     */
    private Map<String, String> mFoundDevices;

    /**
     * Force hotspot scanning to also do pinging on the discovery. If device doesn't respond to pinging
     * it doesn't get notified.
     */
    private boolean forcePinging;

    /**
     * Counter of working ping threads.
     */
    private int mWorkingPingThreads;

    /**
     * Internal address to which we need to ping (depends on hotspot IP)
     */
    private InetAddress hotspotAddress;

    public WifiScannerHotspot(DiscoveryEventListener callback) {
        mDiscoveryCallback = callback;

        // If pinging is used, we start few difference ping threads
        mWorkingPingThreads = PING_PROCESS_MAX_THREADS;
    }

    private String evaluateCameraNameFromIp(String cameraIp) {

        String deviceName = cameraIp;

        try {
            ThermalLog.d(TAG, "Evaluating device name from IP=" + cameraIp);
            InetAddress cameraInetIp = InetAddress.getByName(cameraIp);

            // The name lookup only runs for hosts that answer within 2 seconds; otherwise the raw
            // IP is kept as the name.
            if (cameraInetIp.isReachable(CAMERA_REACHABLE_TIMEOUT)) {
                deviceName = CAMERA_NAME_PREFIX + findCameraNameFromAcronym(cameraInetIp.getCanonicalHostName());
                ThermalLog.d(TAG, "Evaluated device name=" + deviceName);
            } else {
                ThermalLog.e(TAG, "IP not reachable: " + cameraIp);
            }
        } catch (IOException e) {
            ThermalLog.e(TAG, "Evaluating device name failed: " + e.getMessage());
        }
        return deviceName;
    }

    private String findCameraNameFromAcronym(String cameraAcronym) throws IOException {

        if (cameraAcronym != null) {
            ThermalLog.d(TAG, "Lookup for acronym=" + cameraAcronym);

            for (Map.Entry<String, String> cameraCode : CAMERA_NAME_LOOKUP.entrySet()) {
                // HashMap iteration order is unspecified, so when several keys are prefixes of one
                // name (such as "PICO" and "PICO3") whichever comes first wins.
                if (cameraAcronym.toUpperCase().startsWith(cameraCode.getKey())) {
                    return cameraCode.getValue();
                }
            }
            // Unknown acronyms are cut to their first four characters; shorter names are returned
            // whole.
            if (cameraAcronym.length() > 3) {
                cameraAcronym = cameraAcronym.substring(0, 4);
            }

            return cameraAcronym;

        } else {
            throw new IOException("Unable to evaluate camera name from null");
        }
    }

    /**
     * Get all connected devices to hotspot via ARP
     */
    private void getAvailableDevices(boolean doPing) {
        ThermalLog.d(TAG, "getAvailableDevices()");

        // Read the system ARP table: /proc/net/arp
        try (BufferedReader br = new BufferedReader(new FileReader(FILE_ARP))) {
            String line;
            while (discoveryActive && (line = br.readLine()) != null) {
                // ARP lines are column-aligned with runs of spaces; column 0 is the IP and column
                // 3 the MAC. The header line fails the MAC pattern and is skipped.
                String[] splitted = line.split(" +");

                if ((splitted.length >= 4)) {
                    String deviceIpAddress = splitted[0];
                    String deviceMacAddress = splitted[3];

                    // Skip entries without a valid MAC address
                    if (!deviceMacAddress.matches(FLIR_MAC_ADDRESS_MASK)
                        || deviceMacAddress.equals(FLIR_MAC_ADDRESS_EMPTY)) {
                        continue;
                    }

                    ThermalLog.d(TAG, "Connection mac: " + deviceMacAddress + ", ip: " + deviceIpAddress);

                    // Only addresses sharing the first characters of the hotspot address are considered local
                    InetAddress hotspotAddress = WifiHotspotHelper.getHotspotAddress();
                    if ((hotspotAddress == null) || !deviceIpAddress.startsWith(hotspotAddress.getHostAddress().substring(0, 4))) {
                        ThermalLog.d(TAG, "Skip non-local address: " + deviceIpAddress);
                        continue;
                    }

                    if (!wasAlreadyFound(deviceIpAddress, deviceMacAddress)) {

                        // Found address to connect - let's verify it by pinging
                        if (!doPing || ping(deviceIpAddress, 2) == 0) {
                            IpSettings ipSettings = new IpSettings.Builder()
                                .ipAddress(deviceIpAddress)
                                .macAddress(deviceMacAddress)
                                .build();

                            String deviceName = evaluateCameraNameFromIp(deviceIpAddress);

                            mDiscoveryCallback.onCameraFound(new Identity(
                                INTERFACE_TYPE,
                                CameraType.GENERIC,
                                deviceName,
                                ipSettings));

                            // Recorded only after the found callback, so a device that failed the
                            // ping is retried on the next read.
                            mFoundDevices.put(deviceIpAddress, deviceMacAddress);
                        } else {
                            ThermalLog.d(TAG, "Device: " + deviceIpAddress + " is no longer available");
                        }
                    } else {
                        ThermalLog.d(TAG, "Found device again: " + deviceIpAddress);

                        if (doPing) {
                            if (ping(deviceIpAddress, 2) != 0) {

                                ThermalLog.d(TAG, "Device: " + deviceIpAddress + " is no longer available");

                                IpSettings ipSettings =
                                    new IpSettings.Builder()
                                        .ipAddress(deviceIpAddress)
                                        .macAddress(deviceMacAddress)
                                        .build();

                                String deviceName = evaluateCameraNameFromIp(deviceIpAddress);

                                mDiscoveryCallback.onCameraLost(new Identity(
                                    INTERFACE_TYPE,
                                    CameraType.GENERIC,
                                    deviceName,
                                    ipSettings));

                                mFoundDevices.remove(deviceIpAddress);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            ThermalLog.e(TAG, "Exception raised while getting connected devices: " + e.getMessage());
            mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE, ExceptionErrorCategory.getInstance().createErrorCode(e.getMessage()));
        }
    }

    /**
     * Sleeps in small steps so a stop is noticed within one interval instead of after the full
     * count.
     */
    private void intervalSleep(int sleepInterval, int count) {
        // If the discovery gets stopped, we drop whatever sleeps
        for (int i = 0; i < count; i++) {
            if (discoveryActive) {
                sleep(sleepInterval);
            } else {
                break;
            }
        }
    }

    /**
     * Ping the given address once
     */
    private int ping(String ipAddress) {
        return ping(ipAddress, 1);
    }

    /**
     * Runs whole range (from 0 - 255) of ping command towards given address. It creates a several
     * threads to run this.
     */
    private void pingAll(InetAddress address) {
        ThermalLog.d(TAG, ">> pingAll( " + address + " )");

        // Raw IP address bytes
        final byte [] rawIp = address.getAddress();

        if (discoveryActive) {
            for (int i = 0; i < PING_PROCESS_MAX_THREADS; i++) {

                // Splits the last octet 0..255 into 16 equal slices of 16 values each: thread 0
                // covers 0-15, thread 1 covers 16-31, up to thread 15 covering 240-255; the end
                // bound is exclusive.
                final int rangeStart = (256 * i) / PING_PROCESS_MAX_THREADS;
                final int rangeEnd = (256 * (i + 1)) / PING_PROCESS_MAX_THREADS;

                if (discoveryActive) {
                    Thread thread = new Thread(() -> {
                        ThermalLog.d(TAG, "Starting 'ping', range: " + rangeStart + "-" + rangeEnd);

                        // For one thread we run all ping range values
                        for (int j = rangeStart; j < rangeEnd; j++) {
                            // Skips 0, 255 and the hotspot's own last octet. rawIp[3] is a signed
                            // byte, so an own octet above 127 compares as negative and is never
                            // skipped.
                            if ((j > 0) && (j < 255) && (j != rawIp[3])) {

                                // If the discovery gets stopped, we drop whatever pings.
                                if (discoveryActive) {
                                    String temp = (rawIp[0] & 0xff) + "."
                                        + (rawIp[1] & 0xff) + "."
                                        + (rawIp[2] & 0xff) + "."
                                        + j;

                                    ping(temp);
                                } else {
                                    break;
                                }
                            }
                        }
                        ThermalLog.d(TAG, "Finished 'ping', range: " + rangeStart + "-" + rangeEnd);

                        // If this 'ping range' process finished - let's lower finished threads count
                        mWorkingPingThreads--;
                    });
                    thread.setPriority(Thread.NORM_PRIORITY);
                    thread.start();

                    // Stagger the ping threads start a bit
                    sleep(200);
                } else {
                    break;
                }
            }
        }

        ThermalLog.d(TAG, "<< pingAll()");
    }

    private void sleep(int timeMilis) {
        try {
            Thread.sleep(timeMilis);
        } catch (InterruptedException e) {
            // Silent catch
        }
    }

    /**
     * Checks if address and MAC was already found before. If so it returns True, in any other case False.
     */
    private boolean wasAlreadyFound(String ipAddres, String macAddress) {
        // Also guards the null map: this returns false only if discoverDevices has created the
        // map, otherwise isEmpty throws.
        if (mFoundDevices.isEmpty()) {
            // Because there is no known devices
            return false;
        }

        if (mFoundDevices.containsKey(ipAddres)) {
            if (macAddress == null) {
                // A stored null MAC matches only a null MAC; otherwise the IP must map to the same
                // MAC, so a new MAC on a known IP counts as a new device.
                return mFoundDevices.get(ipAddres) == null;
            }

            return macAddress.equals(mFoundDevices.get(ipAddres));
        }
        return false;
    }

    @Override
    public void discoverDevices() {
        discoverDevices(false);
    }

    @Override
    public void poll() {
        if (discoveryActive) {
            ThermalLog.d(TAG, ">> poll()");

            // Get all connected devices
            getAvailableDevices(true);

            // If pinging is used, check continually for new devices
            pinging:
            if (forcePinging) {

                // Start pinging all devices
                if (discoveryActive) {
                    ThermalLog.d(TAG, "Hotspot: Start ping search");
                    pingAll(hotspotAddress);
                }

                // Re-read the ARP table while the ping threads are running
                do {
                    if (discoveryActive) {
                        intervalSleep(ARP_REFRESH_DURATION, ARP_REFRESH_COUNT);
                        getAvailableDevices(false);
                    } else {
                        // Leaves the whole pinging block, skipping the final ARP read, as soon as
                        // discovery is stopped.
                        break pinging;
                    }
                } while (mWorkingPingThreads > 0);
                intervalSleep(ARP_REFRESH_DURATION, ARP_REFRESH_COUNT);
                getAvailableDevices(false);
            }

            ThermalLog.d(TAG, "<< poll()");
        }
    }

    @Override
    public void stopDiscovery() {
        ThermalLog.d(TAG, ">> stop()");
        discoveryActive = false;

        ThermalLog.d(TAG, "<< stop()");
    }

    private void discoverDevices(boolean pingDiscovery) {
        ThermalLog.d(TAG, ">> discoverDevices()");
        forcePinging = pingDiscovery;

        discoveryActive = true;
        // Resets the found-device map, so every device is reported again after a restart.
        mFoundDevices = new HashMap<>();

        hotspotAddress = WifiHotspotHelper.getHotspotAddress();
        ThermalLog.d(TAG, "Hotspot address: " + hotspotAddress);

        // Check if we found hotspot address
        if (hotspotAddress == null) {
            // Without a hotspot address no sweep can be built, so discovery is marked inactive
            // before the error is reported.
            discoveryActive = false;
            mDiscoveryCallback.onDiscoveryError(INTERFACE_TYPE, WifiErrorCategory.createErrorCode(WifiErrorCategory.Errc.INVALID_NETWORK));
        } else {
            ThermalLog.d(TAG, "Hotspot hostAddress: " + hotspotAddress.getHostAddress());
        }

        ThermalLog.d(TAG, "<< discoverDevices()");
    }

    /**
     * Run ping command for given address.
     */
    private int ping(String addressToPing, int packageCount) {
        if (!discoveryActive) {
            // Discovery has been switched off, drop whatever pings....
            return -1;
        }

        int exitValue = -1;
        Runtime runtime = Runtime.getRuntime();
        Process pingProcess = null;
        try {
            pingProcess = runtime.exec(COMMAND_PING + packageCount + " " + addressToPing);
            // 50 checks spaced 100 ms apart bound the wait for ping to about five seconds;
            // exitValue stays -1 on timeout, on stop, or if the process cannot be started.
            int timeoutCounter = 50;
            while (exitValue == -1) {
                try {
                    exitValue = pingProcess.exitValue();
                } catch (Exception exception) {
                    // exitValue() throws while the process is still running
                }
                if (!discoveryActive) {
                    // Discovery has been switched off, drop whatever pings....
                    break;
                }
                if (--timeoutCounter <= 0) {
                    break;
                }
                sleep(PING_PROCESS_SLEEP_TIME);
            }
        } catch (Exception e) {
            ThermalLog.w(TAG, "Cannot create PING process");
        } finally {
            if (pingProcess != null) {
                // Destroys the process in every case so a timed-out or abandoned ping does not
                // keep running.
                pingProcess.destroy();
            }
        }
        return exitValue;
    }
}
